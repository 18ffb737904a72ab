/*
 * Keeps browser state in one MutableStateFlow that subclasses update through the emit helpers.
 * Each helper replaces the whole WebViewState with a copy that changes only its own fields. The
 * read-only state property exposes that same flow. emitUrl also calls every registered URL
 * listener, in the order they were registered.
 */
package com.seldaro.ai.ui.components.webview

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Shared controller behaviour. Concrete subclasses provide the
 * platform-specific command implementations.
 */
internal abstract class BaseWebViewController : WebViewController {

    internal val mutableState = MutableStateFlow(WebViewState())

    override val state: StateFlow<WebViewState> = mutableState

    /**
     * Listeners are never removed, and registering the same lambda twice makes it run twice.
     */
    private val urlListeners = mutableListOf<(String) -> Unit>()

    override fun onUrlChanged(listener: (String) -> Unit) {
        urlListeners += listener
    }

    internal fun emitUrl(url: String) {
        mutableState.value = mutableState.value.copy(currentUrl = url)
        urlListeners.forEach { it(url) }
    }

    internal fun emitTitle(title: String?) {
        mutableState.value = mutableState.value.copy(title = title)
    }

    /**
     * Any state other than Failed clears errorMessage, and progress keeps its earlier value unless
     * one is passed in.
     */
    internal fun emitLoadState(loadState: WebViewLoadState, progress: Float = mutableState.value.progress) {
        mutableState.value = mutableState.value.copy(
            loadState = loadState,
            progress = progress,
            errorMessage = if (loadState == WebViewLoadState.Failed) mutableState.value.errorMessage else null,
        )
    }

    internal fun emitError(message: String) {
        mutableState.value = mutableState.value.copy(
            loadState = WebViewLoadState.Failed,
            errorMessage = message,
        )
    }

    internal fun emitNav(canBack: Boolean, canForward: Boolean) {
        mutableState.value = mutableState.value.copy(canGoBack = canBack, canGoForward = canForward)
    }
}
