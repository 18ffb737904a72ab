/*
 * Drives a KCEF browser that may be attached only after commands arrive. While browser is null,
 * the most recent URL or HTML load is kept in pendingUrl, and the other navigation calls do
 * nothing.
 */
package com.seldaro.ai.ui.components.webview

import dev.datlag.kcef.KCEFBrowser
import java.net.URLEncoder

internal class DesktopWebViewController : BaseWebViewController() {

    var browser: KCEFBrowser? = null
    var pendingUrl: String? = null

    override fun loadUrl(url: String) {
        if (browser != null) {
            browser!!.loadURL(url)
        } else {
            pendingUrl = url
        }
        emitUrl(url)
        emitLoadState(WebViewLoadState.Loading, 0.3f)
    }

    override fun loadHtml(html: String, baseUrl: String?) {
        val b = browser
        if (b != null) {
            b.loadHtml(html, baseUrl ?: "about:blank")
        } else {
            // Turns the HTML into a data URL; URLEncoder writes spaces as '+', so each one is
            // replaced with %20.
            pendingUrl = "data:text/html;charset=utf-8," + URLEncoder.encode(html, "UTF-8").replace("+", "%20")
        }
        emitLoadState(WebViewLoadState.Loading, 0.3f)
    }

    override fun reload() {
        browser?.reload()
    }

    override fun goBack() {
        browser?.goBack()
    }

    override fun goForward() {
        browser?.goForward()
    }

    override fun stopLoading() {
        browser?.stopLoad()
    }

    override fun evaluateJavascript(script: String, onResult: ((String?) -> Unit)?) {
        // With no browser attached, onResult still runs but receives null.
        val result = browser?.evaluateJavaScriptBlocking(script)
        onResult?.invoke(result)
    }
}
