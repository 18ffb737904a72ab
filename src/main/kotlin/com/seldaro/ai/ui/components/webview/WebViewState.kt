/*
 * Holds one browser's URL, title, load phase, progress, back and forward availability and error,
 * replaced as a whole on each change.
 */
package com.seldaro.ai.ui.components.webview

import androidx.compose.runtime.Immutable

@Immutable
data class WebViewState(
    val currentUrl: String? = null,
    val title: String? = null,
    val loadState: WebViewLoadState = WebViewLoadState.Idle,
    val progress: Float = 0f,
    val canGoBack: Boolean = false,
    val canGoForward: Boolean = false,
    val errorMessage: String? = null,
)
