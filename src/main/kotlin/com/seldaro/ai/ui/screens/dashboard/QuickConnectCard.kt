/*
 * Renders a dashboard card that shows the MCP server URL and the bearer token so they can be
 * copied into an AI client. While the token is null, a placeholder row with a spinner stands in
 * for the token field. QuickConnectCard ties a 30-second timer to the token's value and shows a
 * warning if the token is still null when the timer ends. The same token, null or not, is also
 * passed to the connect-buttons row.
 */
package com.seldaro.ai.ui.screens.dashboard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.CopyableField
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.screens.McpConnectButtonsRow
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.delay

@Composable
fun QuickConnectCard(bearerToken: String?, onOpenSetupGuide: () -> Unit) {
    // A fixed literal: the card never derives the address from the token or any other input.
    val mcpServerUrl = "http://localhost:19281/"
    // After 30 s with no token, surface an inline hint instead of spinning forever.
    var slowTokenWarning by remember { mutableStateOf(false) }
    // Keyed on bearerToken, so each change cancels the running effect and starts a new one. If a
    // token arrives at 20 s, the pending delay is cancelled and the warning is never set.
    LaunchedEffect(bearerToken) {
        // Reset first, so a warning from an earlier null period disappears once a token arrives.
        // If the token later goes null again, the warning stays hidden for another full 30 s.
        slowTokenWarning = false
        if (bearerToken == null) {
            delay(30_000)
            slowTokenWarning = true
        }
    }

    PanelCard(
        modifier = Modifier.fillMaxWidth(),
        title = "Connect your AI client in 30 seconds",
        titleTrailing = {
            GhostButton(text = "Setup guide →", onClick = onOpenSetupGuide, size = AiButtonSize.Compact)
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            Text(
                "Copy the URL and token, paste them into Claude, Cursor, or Zed.",
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
            )
            CopyableField(
                value = mcpServerUrl,
                label = "MCP Server URL",
            )
            // The token is copyable only once it is non-null; until then the else branch keeps the
            // same label in place.
            if (bearerToken != null) {
                CopyableField(
                    value = bearerToken,
                    label = "Bearer Token",
                )
            } else {
                QuickConnectField(label = "Bearer Token", placeholder = "Generating on first launch…")
            }
            if (slowTokenWarning) {
                Text(
                    "Token generation slow — check Settings → MCP.",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.danger.fg,
                )
            }
            // Receives the token even while it is null, so the row is drawn in both states.
            McpConnectButtonsRow(bearerToken = bearerToken)
        }
    }
}

/**
 * A non-copyable placeholder: a caption label above a bordered, rounded box holding a spinner and
 * one line of text.
 */
@Composable
fun QuickConnectField(label: String, placeholder: String) {
    val c = AiTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        Text(label, style = AiTheme.type.caption, color = c.textSecondary)
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = c.panelAlt,
            shape = RoundedCornerShape(AiRadius.sm),
            border = BorderStroke(AiRadius.hairline, c.border),
        ) {
            Row(
                modifier = Modifier.padding(horizontal = AiSpacing.md, vertical = AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                // Sized at 14 dp with a thin stroke so it sits inline beside the placeholder text.
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    strokeWidth = 2.dp,
                    color = c.accent,
                )
                // maxLines = 1 keeps a long placeholder from making the box grow taller.
                Text(
                    placeholder,
                    style = AiTheme.type.code,
                    color = c.textSecondary,
                    maxLines = 1,
                )
            }
        }
    }
}
