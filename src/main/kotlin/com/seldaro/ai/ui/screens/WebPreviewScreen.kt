/*
 * Shows a live web preview with a browser-style toolbar, or a placeholder when the platform's
 * capabilities report no webview. WebPreviewScreen holds the address text and collects the
 * controller's state. The toolbar edits that address, and pressing Go hands it to the controller.
 * Back, forward and reload are forwarded straight to the controller. Loading progress, load errors
 * and history availability flow back from the controller state into the progress bar, the error
 * banner and the enabled flags of the buttons.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import com.seldaro.ai.platform.PlatformCapabilities
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.webview.SeldaroWebView
import com.seldaro.ai.ui.components.webview.WebViewLoadState
import com.seldaro.ai.ui.components.webview.WebViewState
import com.seldaro.ai.ui.components.webview.rememberWebViewController
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import org.koin.compose.koinInject

/**
 * Live localhost preview: an address/navigation toolbar driving [SeldaroWebView].
 * Shows a placeholder when the platform has no webview.
 */
@Composable
fun WebPreviewScreen(modifier: Modifier = Modifier) {
    // The capability check returns before rememberWebViewController is called, so no controller is
    // created or remembered on platforms without a webview.
    val capabilities = koinInject<PlatformCapabilities>()
    if (!capabilities.hasWebView) {
        PreviewUnavailable(modifier)
        return
    }
    val controller = rememberWebViewController()
    // Every new state emitted by the controller recomposes the screen, which updates the progress
    // bar, the error banner and the back/forward enablement together.
    val state by controller.state.collectAsState()
    // The address is kept apart from the controller's current URL. Typing only changes this text,
    // and nothing loads until onGo calls loadUrl with it.
    var address by remember { mutableStateOf("http://localhost:3000") }

    // Keyed on the controller, the callback is registered once per controller instance. Each
    // navigation overwrites the address text, which also replaces anything the user was typing.
    LaunchedEffect(controller) {
        // Reflect navigated URLs back into the address bar.
        controller.onUrlChanged { address = it }
    }

    Column(modifier.fillMaxSize()) {
        WebPreviewToolbar(
            url = address,
            state = state,
            onUrlChange = { address = it },
            onGo = { controller.loadUrl(address) },
            onBack = controller::goBack,
            onForward = controller::goForward,
            onReload = controller::reload,
        )

        // The bar is shown only while the state is Loading. The progress is clamped to the range 0
        // to 1, so a reported 1.3 draws as 1 and -0.2 draws as 0.
        if (state.loadState == WebViewLoadState.Loading) {
            LinearProgressIndicator(
                progress = { state.progress.coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
                color = AiTheme.colors.accent,
                trackColor = AiTheme.colors.panelAlt,
            )
        }
        // The banner needs both a Failed load and a non-null message. A Failed state with a null
        // errorMessage shows no banner, and the webview stays below with nothing above it. Retry
        // reloads the current page rather than the typed address.
        if (state.loadState == WebViewLoadState.Failed && state.errorMessage != null) {
            ErrorBanner(
                message = state.errorMessage ?: "Failed to load",
                modifier = Modifier.padding(AiSpacing.sm),
                onRetry = controller::reload,
            )
        }

        // The webview fills the rest of the panel.
        SeldaroWebView(controller = controller, modifier = Modifier.fillMaxWidth().weight(1f))
    }
}

@Composable
private fun WebPreviewToolbar(
    url: String,
    state: WebViewState,
    onUrlChange: (String) -> Unit,
    onGo: () -> Unit,
    onBack: () -> Unit,
    onForward: () -> Unit,
    onReload: () -> Unit,
) {
    Surface(color = AiTheme.colors.panel) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AiSpacing.md, vertical = AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
            ) {
                ToolbarIconButton(Icons.AutoMirrored.Filled.ArrowBack, "Back", state.canGoBack, onBack)
                ToolbarIconButton(Icons.AutoMirrored.Filled.ArrowForward, "Forward", state.canGoForward, onForward)
                // Unlike back and forward, which follow canGoBack and canGoForward, reload is
                // always enabled, even before any page has loaded.
                ToolbarIconButton(Icons.Default.Refresh, "Reload", enabled = true, onClick = onReload)
                // weight(1f) gives the address bar all the row width left after the three
                // fixed-size buttons.
                AddressBar(
                    url = url,
                    onUrlChange = onUrlChange,
                    onGo = onGo,
                    modifier = Modifier.weight(1f),
                )
            }
            HorizontalDivider(color = AiTheme.colors.border)
        }
    }
}

@Composable
private fun ToolbarIconButton(
    icon: ImageVector,
    contentDescription: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    IconButton(onClick = onClick, enabled = enabled) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            tint = if (enabled) AiTheme.colors.textSecondary else AiTheme.colors.textDisabled,
        )
    }
}

@Composable
private fun AddressBar(
    url: String,
    onUrlChange: (String) -> Unit,
    onGo: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AiTheme.colors
    // Focus is tracked only locally here and is used just to pick the border color.
    var focused by remember { mutableStateOf(false) }
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(AiRadius.sm),
        color = colors.panelAlt,
        border = BorderStroke(
            AiRadius.hairline,
            if (focused) colors.borderFocus else colors.border,
        ),
    ) {
        Box(
            modifier = Modifier.padding(horizontal = AiSpacing.md, vertical = AiSpacing.sm),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The Box stacks both children at CenterStart, so this hint draws under the empty
            // field. Its text matches the screen's default address.
            if (url.isEmpty()) {
                Text("http://localhost:3000", color = colors.textTertiary, style = AiTheme.type.code)
            }
            BasicTextField(
                value = url,
                onValueChange = onUrlChange,
                modifier = Modifier.fillMaxWidth().onFocusChanged { focused = it.isFocused },
                textStyle = AiTheme.type.code.copy(color = colors.textPrimary),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { onGo() }),
                singleLine = true,
                cursorBrush = SolidColor(colors.accent),
            )
        }
    }
}

@Composable
private fun PreviewUnavailable(modifier: Modifier = Modifier) {
    // The same fallback modifier is passed through, so the placeholder takes the layout space that
    // the preview would have used.
    EmptyStateView(
        title = "Preview unavailable",
        description = "Preview is not available on this platform.",
        icon = Icons.Default.Public,
        modifier = modifier,
    )
}
