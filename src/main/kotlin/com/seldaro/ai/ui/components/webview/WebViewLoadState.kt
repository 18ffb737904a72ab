/*
 * Lists the four load phases a controller reports through WebViewState.
 */
package com.seldaro.ai.ui.components.webview

enum class WebViewLoadState { Idle, Loading, Finished, Failed }
