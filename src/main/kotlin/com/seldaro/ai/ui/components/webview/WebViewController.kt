package com.seldaro.ai.ui.components.webview

import androidx.compose.runtime.Stable
import kotlinx.coroutines.flow.StateFlow

/**
 * Controller surface for the embedded browser: load HTML/URL, inspect
 * navigation, run JavaScript.
 */
@Stable
interface WebViewController {
    /**
     * This holds the latest snapshot. Each change replaces the whole WebViewState.
     */
    val state: StateFlow<WebViewState>

    fun loadUrl(url: String)
    fun loadHtml(html: String, baseUrl: String? = null)
    fun reload()
    fun goBack()
    fun goForward()
    fun stopLoading()
    /**
     * The result may be null, for example when the script cannot run.
     */
    fun evaluateJavascript(script: String, onResult: ((String?) -> Unit)? = null)

    /**
     * Subscribe to URL changes. Listeners are invoked synchronously
     * whenever the controller emits a new URL.
     */
    fun onUrlChanged(listener: (String) -> Unit)
}
