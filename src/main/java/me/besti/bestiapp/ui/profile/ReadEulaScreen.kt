/*
 * Shows the EULA page in an embedded WebView under a top bar whose back arrow calls the shell view
 * model to pop the profile subpage. A remembered loading flag starts true and is handed to
 * EulaWebViewClient. While it stays true, a centered spinner is drawn over the WebView, until the
 * client sets it false.
 */
package me.besti.bestiapp.ui.profile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import android.webkit.WebView
import me.besti.bestiapp.ui.shell.ShellViewModel
import me.besti.bestiapp.ui.theme.BestiSwiftPink

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReadEulaScreen(shell: ShellViewModel) {
    // Remembered so recompositions keep the flag. Nothing sets it back to true, so later
    // navigations inside the WebView show no spinner.
    val loading = remember { mutableStateOf(true) }
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("EULA") },
            navigationIcon = {
                IconButton(onClick = { shell.popProfileSubpage() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            },
        )
    }) { p ->
        Box(modifier = Modifier
            .fillMaxSize()
            .padding(p), contentAlignment = Alignment.TopStart) {
            // The factory runs when the view is created, so the client is installed and the URL
            // loaded once rather than on every recomposition.
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        // Set before loadUrl so the first page's finish callback reaches this
                        // client.
                        webViewClient = EulaWebViewClient(loading)
                        settings.javaScriptEnabled = true
                        loadUrl(ProfileEulaUrl)
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
            // Spinner overlay until the page has finished loading
            if (loading.value) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = BestiSwiftPink)
                }
            }
        }
    }
}
