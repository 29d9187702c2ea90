/*
 * Sets a shared Compose loading flag to false whenever the WebView reports that a page finished
 * loading.
 */
package me.besti.bestiapp.ui.profile

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

internal class EulaWebViewClient(private val loading: MutableState<Boolean>) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) { loading.value = false }
}
