/*
 * Shows a license agreement bundled with the app inside an embedded web view during sign-up. The
 * back button returns to the auth landing screen, and the accept button moves on to the sign-up
 * form. A remembered boolean starts true and is cleared by the web view client when the page
 * finishes loading, which hides a translucent overlay holding the loading indicator. Both
 * navigation actions go through the passed ShellViewModel.
 */
package me.besti.bestiapp.ui.auth

import android.content.Context
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.Locale
import me.besti.bestiapp.R
import me.besti.bestiapp.ui.auth.components.AuthFilledButton
import me.besti.bestiapp.ui.common.BestiLoadingIndicator
import me.besti.bestiapp.ui.shell.ShellViewModel

/** Shows the bundled EULA (Spanish when the device language is Spanish) in a WebView. */
@Composable
fun SignUpEulaScreen(shell: ShellViewModel) {
    val webLoading = remember { mutableStateOf(true) }
    // The asset path is chosen once and remembered. A default-locale language of "es" picks the
    // Spanish file, and any other language gets the default file. Lowercasing under Locale.US
    // keeps the comparison independent of the device's own case rules.
    val htmlPath = remember {
        val language = Locale.getDefault().language
        if (language.lowercase(Locale.US) == "es") "legal/eula_es.html" else "legal/eula.html"
    }
    val url = remember { "file:///android_asset/$htmlPath" }
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.surfaceContainerLow),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(15.dp))
        // The icon button and title are aligned separately inside one full-width Box, so the title
        // stays centred across the whole row rather than in the space beside the button.
        Box(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 0.dp)) {
            IconButton(
                onClick = { shell.navigateToAuthLanding() },
                modifier = Modifier.align(Alignment.CenterStart),
                content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) },

            )
            Text(
                text = stringResource(R.string.terms_of_service),
                modifier = Modifier.align(Alignment.Center),
                color = Color.Black,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
        }

        Spacer(Modifier.height(24.dp))

        // weight(1f) gives the web view all the height left after the header, spacers, divider and
        // button, which keeps the accept button pinned at the bottom.
        Box(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 5.dp, vertical = 0.dp),
        ) {
            // The factory runs only when the view is created, so the URL is loaded once and
            // recompositions caused by the loading flag do not reload the page.
            AndroidView(
                factory = { ctx: Context ->
                    WebView(ctx).apply {
                        settings.javaScriptEnabled = true
                        webChromeClient = WebChromeClient()
                        webViewClient =
                            object : WebViewClient() {
                                override fun onPageFinished(
                                    view: WebView,
                                    url: String?,
                                ) {
                                    // Writing the state from this callback triggers a
                                    // recomposition that removes the overlay; if the page never
                                    // finishes, the indicator stays.
                                    webLoading.value = false
                                }
                            }
                        loadUrl(url)
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
            // The overlay is declared after the AndroidView in the same Box, so it draws on top of
            // the web view.
            if (webLoading.value) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.05f)),
                    contentAlignment = Alignment.Center,
                ) {
                    BestiLoadingIndicator()
                }
            }
        }

        HorizontalDivider()

        AuthFilledButton(
            text = stringResource(R.string.accept_continue),
            onClick = { shell.navigateToSignUpForm() },
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, top = 16.dp, end = 24.dp, bottom = 24.dp),
        )
    }
}
