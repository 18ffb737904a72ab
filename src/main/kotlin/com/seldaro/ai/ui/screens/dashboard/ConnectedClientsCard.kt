/*
 * Renders a dashboard card listing live MCP sessions from a registry resolved through Koin, with
 * one row per session and a confirmed revoke action on each. ConnectedClientsCard collects the
 * registry's sessions state flow, so the card recomposes whenever the list changes. It hands each
 * row a remembered callback that launches registry.revoke on the card's coroutine scope.
 * ConnectedClientRow keeps its own confirmation flag, so the dialog opens only for the tapped row,
 * and onRevoke runs only after the danger button is pressed. prettyClientLabel and relativeAge
 * turn a session's client id and last-activity instant into display text.
 */
package com.seldaro.ai.ui.screens.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.seldaro.ai.mcp.McpSession
import com.seldaro.ai.mcp.McpSessionRegistry
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.DangerButton
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

import kotlin.time.Clock
import kotlin.time.Instant

import kotlinx.coroutines.launch

import org.koin.mp.KoinPlatformTools

/**
 * Lists the MCP clients known to [McpSessionRegistry], each with a revoke
 * action. When there are none, empty-state copy explains how to wire up clients.
 *
 * Resolves [McpSessionRegistry] via a Koin lookup inside `remember`; if the
 * lookup fails, nothing is rendered.
 */
@Composable
internal fun ConnectedClientsCard() {
    // The lookup runs inside a key-less remember, so its result is cached for as long as the card
    // stays composed, and that includes a null. If Koin has no started context or no binding,
    // runCatching yields null and the elvis return renders nothing, with no retry on later
    // recompositions.
    val registry = remember {
        runCatching {
            val koin = KoinPlatformTools.defaultContext().get()
            koin.get<McpSessionRegistry>()
        }.getOrNull()
    } ?: return

    // Without an initial value, collectAsState reads the current value of the state flow and
    // recomposes the pill and rows each time a new list is emitted.
    val sessions by registry.sessions.collectAsState()
    // The scope belongs to this composable, so a revoke still in flight is cancelled if the card
    // leaves composition.
    val scope = rememberCoroutineScope()

    // With three sessions the pill shows "3 live" with success status and pulsing. With none it
    // shows "0 live", neutral and still.
    PanelCard(
        title = "Connected clients",
        modifier = Modifier.fillMaxWidth(),
        titleTrailing = {
            StatusPill(
                label = "${sessions.size} live",
                status = if (sessions.isEmpty()) AiStatus.Neutral else AiStatus.Success,
                pulse = sessions.isNotEmpty(),
            )
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm + 2.dp)) {
            if (sessions.isEmpty()) {
                Text(
                    text = "No clients have talked to the bus yet. " +
                        "Configure Claude Desktop, Cursor, Zed, or any MCP-aware client to point at " +
                        "http://localhost:19281 with your bearer token.",
                    color = AiTheme.colors.textSecondary,
                    style = AiTheme.type.body,
                )
            } else {
                // The remember keys rebuild the revoke callback only when the scope, the registry
                // or that session changes. The row therefore keeps a stable lambda across
                // unrelated recompositions.
                sessions.forEach { session ->
                    val onRevoke: () -> Unit = remember(scope, registry, session) {
                        { scope.launch { registry.revoke(session.id) } }
                    }
                    ConnectedClientRow(
                        session = session,
                        onRevoke = onRevoke,
                    )
                }
            }
        }
    }
}

@Composable
fun ConnectedClientRow(
    session: McpSession,
    onRevoke: () -> Unit,
) {
    val colors = AiTheme.colors
    // The colour is picked per client id. The tile uses it at 12% alpha behind an icon tinted at
    // full strength.
    val clientColor = AiPalette.client(session.clientId)
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm + 2.dp),
    ) {
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(RoundedCornerShape(AiRadius.sm))
                .background(clientColor.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.Cloud,
                contentDescription = null,
                tint = clientColor,
                modifier = Modifier.size(16.dp),
            )
        }
        // weight(1f) gives the text column all leftover width, which keeps the Revoke button
        // pinned at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = prettyClientLabel(session.clientId),
                color = colors.textPrimary,
                style = AiTheme.type.bodyStrong,
            )
            // A session with 42 requests last seen 5 minutes ago reads "42 req · last activity 5m
            // ago".
            Text(
                text = "${session.requestCount} req · last activity ${relativeAge(session.lastActivityAt)}",
                color = colors.textSecondary,
                style = AiTheme.type.caption,
            )
        }
        // Revoke asks for confirmation in a dialog before firing onRevoke.
        var confirmRevoke by remember { mutableStateOf(false) }
        GhostButton(
            text = "Revoke",
            onClick = { confirmRevoke = true },
            size = AiButtonSize.Compact,
        )
        // An outside tap and Cancel both only clear the flag. The confirm button clears the flag
        // before calling onRevoke, so the dialog closes whether or not the row disappears
        // afterwards.
        if (confirmRevoke) {
            AlertDialog(
                onDismissRequest = { confirmRevoke = false },
                confirmButton = {
                    DangerButton(
                        text = "Revoke",
                        onClick = {
                            confirmRevoke = false
                            onRevoke()
                        },
                    )
                },
                dismissButton = {
                    GhostButton(
                        text = "Cancel",
                        onClick = { confirmRevoke = false },
                    )
                },
                icon = {
                    Icon(
                        imageVector = Icons.Default.Cloud,
                        contentDescription = null,
                    )
                },
                title = {
                    Text("Revoke ${prettyClientLabel(session.clientId)}?")
                },
                text = {
                    Text("This ends the client's session.")
                },
            )
        }
    }
}

/**
 * Known ids map to fixed display names. Any other id is split on hyphens and the first character
 * of each piece is title-cased, so "my-agent" becomes "My Agent".
 */
fun prettyClientLabel(id: String): String = when (id) {
    "cursor" -> "Cursor"
    "claude-desktop" -> "Claude Desktop"
    "continue" -> "Continue"
    "zed" -> "Zed"
    "cline" -> "Cline"
    "windsurf" -> "Windsurf"
    "unknown" -> "Unknown client"
    else -> id.split("-").joinToString(" ") { word ->
        word.replaceFirstChar { it.titlecase() }
    }
}

fun relativeAge(at: Instant): String {
    // The difference is clamped at zero, so an instant ahead of the system clock reads as "just
    // now" rather than a negative age.
    val diffMs = (Clock.System.now().toEpochMilliseconds() -
        at.toEpochMilliseconds()).coerceAtLeast(0)
    // Integer division truncates at every step. 59,999 ms is 59 s, which shows "just now". 3,599 s
    // shows "59m ago". 7,200 s shows "2h ago". 90,000 s shows "1d ago".
    val sec = diffMs / 1000
    return when {
        sec < 60 -> "just now"
        sec < 3600 -> "${sec / 60}m ago"
        sec < 86400 -> "${sec / 3600}h ago"
        else -> "${sec / 86400}d ago"
    }
}
