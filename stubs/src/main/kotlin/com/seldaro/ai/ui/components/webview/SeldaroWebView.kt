// Stand-in for the embedded browser: the program's web view renders pages through an embedded
// browser engine (KCEF), which is not bundled here. This plain panel takes its place so the preview
// screen runs: it names the address the controller was asked to load and reports that no engine
// can render it.
package com.seldaro.ai.ui.components.webview

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/** A controller whose browser is never attached: loads are kept as pending, as without a browser. */
@Composable
fun rememberWebViewController(): WebViewController = remember { DesktopWebViewController() }

@Composable
fun SeldaroWebView(controller: WebViewController, modifier: Modifier = Modifier) {
    val state by controller.state.collectAsState()
    LaunchedEffect(state.loadState) {
        if (state.loadState == WebViewLoadState.Loading) {
            (controller as? BaseWebViewController)?.emitError("No embedded browser engine in this build")
        }
    }
    Column(
        modifier.fillMaxSize().background(AiTheme.colors.panelAlt).padding(AiSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.sm, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("No embedded browser engine in this build", style = AiTheme.type.heading, color = AiTheme.colors.textPrimary)
        Text(
            state.currentUrl?.let { "Open $it in your browser to see it." } ?: "Enter an address and press Enter.",
            style = AiTheme.type.body,
            color = AiTheme.colors.textSecondary,
        )
    }
}
