/*
 * Renders a full-screen notice for features that cannot run on the current platform. An outer
 * column stacks the page header above a card, and the card centers an icon badge, a fixed heading,
 * the caller's message and a download button. The screen holds no state; its only action is
 * handing a link to the platform's URI handler.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.theme.AiGradients
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Shared "off-desktop" fallback.
 *
 * Shows a page header with [title] and a branded notice with the caller's [message],
 * plus a button that opens the desktop app download page.
 */
@Composable
fun DesktopOnlyNotice(
    title: String,
    message: String,
    modifier: Modifier = Modifier,
) {
    // Composition locals can only be read during composition, so the handler is captured here for
    // the click lambda to use later.
    val uriHandler = LocalUriHandler.current
    // The caller's modifier comes first in the chain, so its size or offset constraints sit
    // outside this column's own fill and padding.
    Column(
        modifier = modifier.fillMaxSize().padding(AiSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.lg),
    ) {
        PageHeader(title = title)
        // The card gets a fresh Modifier, so caller modifiers affect only the outer column.
        PanelCard(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(AiSpacing.xl),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
            ) {
                // Clipping before the background makes the wash draw as a circle; the 72dp badge
                // leaves 20dp around the 32dp icon on each side.
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .clip(CircleShape)
                        .background(AiGradients.brandWash(0.08f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // A null description marks the icon as decorative, so accessibility services
                    // rely on the heading text instead.
                    Icon(
                        Icons.Default.Computer,
                        contentDescription = null,
                        modifier = Modifier.size(32.dp),
                        tint = AiTheme.colors.textTertiary,
                    )
                }
                Text(
                    "Not available on this platform",
                    style = AiTheme.type.heading,
                    color = AiTheme.colors.textPrimary,
                )
                // Center alignment keeps wrapped lines centered, since the column only centers the
                // text block as a whole.
                Text(
                    message,
                    style = AiTheme.type.body,
                    color = AiTheme.colors.textSecondary,
                    textAlign = TextAlign.Center,
                )
                PrimaryButton(
                    text = "Download the desktop app",
                    onClick = { uriHandler.openUri("https://ai.app.example/download/") },
                    leadingIcon = Icons.Default.Download,
                )
            }
        }
    }
}
