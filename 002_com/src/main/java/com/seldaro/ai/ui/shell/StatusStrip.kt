/*
 * Renders the shell's server-health chrome: a compact clickable status strip, an incident banner
 * and a vertical hairline. The strip and the banner both read one ServerHealthSnapshot. The strip
 * turns the three service states into colored dots, a one-line summary and a per-service tooltip,
 * with ServiceDot mapping each ServerState to a color and pulsing only while starting. The banner
 * keeps its dismissal in remembered state, compared against a fingerprint of the MCP and Local API
 * state, and starts restarts through ServerControl on a composition-bound coroutine scope.
 */
package com.seldaro.ai.ui.shell

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.seldaro.ai.platform.ServerControl
import com.seldaro.ai.platform.ServerHealthSnapshot
import com.seldaro.ai.platform.ServerState
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

import kotlinx.coroutines.launch

/**
 * Status strip with health indicators.
 * Shows colored dots for MCP server, Local API, and Engine.
 * Clicking the strip invokes [onClick].
 */
@Composable
fun ServerStatusStrip(
    snapshot: ServerHealthSnapshot,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AiTheme.colors
    // The order here sets both the left-to-right dot order and the tooltip line order: MCP, Local
    // API, Engine.
    val services = listOf(
        Triple("MCP", snapshot.mcpServer, snapshot.mcpErrorMessage),
        Triple("Local API", snapshot.localApiServer, snapshot.localApiErrorMessage),
        Triple("Engine", snapshot.engineProcess, snapshot.engineErrorMessage),
    )
    val anyFailed = services.any { it.second == ServerState.Failed }
    val anyStarting = services.any { it.second == ServerState.Starting }
    val allUnavailable = services.all { it.second == ServerState.Unavailable }
    // Precedence is failed, then starting, then all unavailable. For example, MCP Failed with
    // Engine Starting reads "Service issue". A mix of Running and Unavailable with nothing failed
    // or starting falls through to "All systems normal".
    val summary = when {
        anyFailed -> "Service issue"
        anyStarting -> "Starting…"
        allUnavailable -> "Local services: desktop only"
        else -> "All systems normal"
    }
    val summaryColor = when {
        anyFailed -> colors.danger.fg
        else -> colors.textSecondary
    }
    // Each service gets one line. An error message is appended only for Failed with a non-null
    // message, giving a line like "Engine: failed — <message>". A message on a service in any
    // other state is not shown.
    val tooltip = services.joinToString("\n") { (name, state, err) ->
        val stateLabel = when (state) {
            ServerState.Running -> "running"
            ServerState.Starting -> "starting"
            ServerState.Failed -> "failed" + if (err != null) " — $err" else ""
            ServerState.Unavailable -> "unavailable"
        }
        "$name: $stateLabel"
    }
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above),
        tooltip = { PlainTooltip { Text(tooltip, style = AiTheme.type.caption) } },
        state = rememberTooltipState(),
    ) {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .height(28.dp)
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When all three services are unavailable, a single neutral dot replaces the three
            // dots, to match the "desktop only" summary.
            if (allUnavailable) {
                ServiceDot(ServerState.Unavailable)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs), verticalAlignment = Alignment.Top) {
                    services.forEach { (_, state, _) -> ServiceDot(state) }
                }
            }
            Spacer(Modifier.width(AiSpacing.sm))
            Text(
                summary,
                style = AiTheme.type.caption,
                color = summaryColor,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun ServiceDot(state: ServerState) {
    val colors = AiTheme.colors
    val color = when (state) {
        ServerState.Running -> colors.success.fg
        ServerState.Starting -> colors.warning.fg
        ServerState.Failed -> colors.danger.fg
        ServerState.Unavailable -> colors.borderStrong
    }
    // Only the Starting state pulses. Alpha runs linearly from 0.4 to 1.0 over 900 ms and then
    // reverses, repeating forever. The transition lives only inside this branch, so it leaves
    // composition as soon as the state changes.
    if (state == ServerState.Starting) {
        val infinite = rememberInfiniteTransition()
        val alpha by infinite.animateFloat(
            initialValue = 0.4f,
            targetValue = 1.0f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 900, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse,
            ),
        )
        // Alpha is applied before clip and background, so the whole filled circle fades, not just
        // its edge.
        Box(Modifier.size(6.dp).alpha(alpha).clip(CircleShape).background(color))
    } else {
        Box(Modifier.size(6.dp).clip(CircleShape).background(color))
    }
}

/** Incident banner shown when the MCP server or Local API fails; dismissible until the failure details change. */
@Composable
fun IncidentBanner(
    snapshot: ServerHealthSnapshot,
    serverControl: ServerControl,
    modifier: Modifier = Modifier,
) {
    val colors = AiTheme.colors
    // Engine failures never raise the banner; only MCP or Local API in Failed does.
    val failed = snapshot.mcpServer == ServerState.Failed ||
        snapshot.localApiServer == ServerState.Failed
    // The states and messages of the two watched services are joined with "|", and a null message
    // becomes the text "null". Any change in either state or message produces a new string, which
    // brings a dismissed banner back.
    val fingerprint = listOf(
        snapshot.mcpServer, snapshot.mcpErrorMessage,
        snapshot.localApiServer, snapshot.localApiErrorMessage,
    ).joinToString("|")
    // The remember is keyed on failed, so once the failure clears and later returns, the dismissal
    // resets to null. The banner then shows again even if the fingerprint is identical to the
    // dismissed one.
    var dismissedFingerprint by remember(failed) { mutableStateOf<String?>(null) }
    val visible = failed && dismissedFingerprint != fingerprint
    val scope = rememberCoroutineScope()
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = expandVertically(tween(150)) + fadeIn(tween(150)),
        exit = shrinkVertically(tween(120)) + fadeOut(tween(80)),
    ) {
        // If MCP is Failed, its message wins, so when both services have failed only the MCP text
        // appears. A missing error message falls back to pointing at Logs & Diagnostics.
        val message = if (snapshot.mcpServer == ServerState.Failed) {
            "MCP server failed — ${snapshot.mcpErrorMessage ?: "see Logs & Diagnostics"}"
        } else {
            "Local API failed — ${snapshot.localApiErrorMessage ?: "see Logs & Diagnostics"}"
        }
        Column {
            Row(
                Modifier.fillMaxWidth()
                    .background(colors.danger.bg)
                    .padding(horizontal = AiSpacing.md, vertical = AiSpacing.xs),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                Icon(
                    Icons.Default.ErrorOutline, null,
                    Modifier.size(14.dp),
                    tint = colors.danger.fg,
                )
                // weight(1f) gives the message all width left over after the icon and buttons.
                // maxLines = 1 keeps the banner a single row high.
                Text(
                    message,
                    style = AiTheme.type.caption,
                    color = colors.textPrimary,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                // Retry appears only when the control reports restart support. restartAll runs in
                // the scope from rememberCoroutineScope, which is cancelled when IncidentBanner
                // leaves composition.
                if (serverControl.supportsRestart) {
                    GhostButton(
                        text = "Retry",
                        onClick = { scope.launch { serverControl.restartAll() } },
                        size = AiButtonSize.Compact,
                    )
                }
                // Dismissing records the fingerprint current at click time. The banner stays
                // hidden until that fingerprint changes or the failure clears and recurs.
                IconButton(onClick = { dismissedFingerprint = fingerprint }) {
                    Icon(
                        Icons.Default.Close,
                        contentDescription = "Dismiss",
                        modifier = Modifier.size(13.dp),
                        tint = colors.textSecondary,
                    )
                }
            }
            // The divider uses the danger border color to separate the banner from the content
            // below it.
            HorizontalDivider(thickness = 1.dp, color = colors.danger.border)
        }
    }
}

/** 1dp vertical hairline separator. */
@Composable
fun ShellHairline(modifier: Modifier = Modifier) {
    // Only the width is fixed here, with the caller's modifier applied first. The height must come
    // from that modifier or from the parent, because an empty Box has no height of its own.
    Box(modifier.width(1.dp).background(AiTheme.colors.border))
}
