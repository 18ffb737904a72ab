/*
 * Draws the shell's bottom service-health strip, an optional training-job pill, an incident banner
 * and a vertical hairline. ServerStatusStrip reduces three service states from a
 * ServerHealthSnapshot to colored dots, a summary line and a hover tooltip. IncidentBanner reads
 * only the MCP and Local API states. It remembers a fingerprint of the failure so that a dismissal
 * hides only the incident it was made on, and its Retry launches ServerControl.restartAll in a
 * composition-scoped coroutine. The composables share no state; each works only from the
 * parameters it is given.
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.seldaro.ai.platform.ServerControl
import com.seldaro.ai.platform.ServerHealthSnapshot
import com.seldaro.ai.platform.ServerState
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.TrainingStripState

import kotlinx.coroutines.launch

/**
 * Bottom status strip that summarizes *local service* health from a
 * [ServerHealthSnapshot]: the MCP server, the Local API and the inference
 * engine, each shown as a dot, plus a one-line summary. Hovering shows a
 * per-service tooltip; clicking anywhere invokes [onClick].
 */
@Composable
fun ServerStatusStrip(
    snapshot: ServerHealthSnapshot,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    // Active-training slot — shown when set. Tapping it reports the job id
    // through onTrainingClick.
    training: TrainingStripState? = null,
    onTrainingClick: (String) -> Unit = {},
) {
    // Prefer the `llama-server` sidecar; fall back to `engineProcess` when
    // the sidecar is unavailable.
    val engine = if (snapshot.llamaSidecar != ServerState.Unavailable) {
        // The sidecar is preferred whenever its state is anything but Unavailable, and its error
        // message travels with it. For example, a Starting sidecar shows as "Engine
        // (llama-server)" even if engineProcess is Running.
        Triple("Engine (llama-server)", snapshot.llamaSidecar, snapshot.llamaSidecarErrorMessage)
    } else {
        // The engine slot falls back to engineProcess whenever the sidecar is Unavailable, even if
        // engineProcess is also Unavailable.
        Triple("Engine", snapshot.engineProcess, snapshot.engineErrorMessage)
    }
    // This order fixes both the left-to-right dot order and the tooltip line order: MCP, Local
    // API, Engine.
    val services = listOf(
        Triple("MCP", snapshot.mcpServer, snapshot.mcpErrorMessage),
        Triple("Local API", snapshot.localApiServer, snapshot.localApiErrorMessage),
        engine,
    )
    // The slot is emitted as a separate child ahead of the TooltipBox. Where it lands relative to
    // the strip therefore depends on the caller's layout, and it lies outside the tooltip and
    // onClick area.
    if (training != null) {
        // With a null jobId the tap does nothing, because onTrainingClick is only called with a
        // non-null id.
        TrainingStatusSlot(state = training, onClick = { training.jobId?.let(onTrainingClick) })
    }

    val anyFailed = services.any { it.second == ServerState.Failed }
    val anyStarting = services.any { it.second == ServerState.Starting }
    // allUnavailable needs all three services to be Unavailable. A mix of Running and Unavailable
    // counts as normal.
    val allUnavailable = services.all { it.second == ServerState.Unavailable }

    // The order is a precedence: any failure beats any start, which beats all-unavailable. For
    // example, MCP Failed with Local API Starting reads "Service issue".
    val summary = when {
        anyFailed -> "Service issue"
        anyStarting -> "Starting…"
        allUnavailable -> "Local services: desktop only"
        else -> "All systems normal"
    }
    // Only a failure tints the summary. Starting and unavailable states stay in the secondary text
    // color.
    val summaryColor = if (anyFailed) AiTheme.colors.danger.fg else AiTheme.colors.textSecondary

    // Each service gets one line. For example, MCP Running, Local API Failed with no message, and
    // Engine Starting yield "MCP: running", "Local API: failed", "Engine: starting". The when must
    // cover every ServerState, so a new state needs a branch here and in ServiceDot.
    val tooltip = services.joinToString("\n") { (name, state, err) ->
        val label = when (state) {
            ServerState.Running -> "running"
            ServerState.Starting -> "starting"
            // The error text is appended only for Failed. Messages attached to other states are
            // ignored.
            ServerState.Failed -> "failed" + (err?.let { " — $it" } ?: "")
            ServerState.Unavailable -> "unavailable"
        }
        "$name: $label"
    }

    // The tooltip opens above the strip, and its state is remembered for the strip's time in the
    // composition.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(
            TooltipAnchorPosition.Above,
        ),
        tooltip = { PlainTooltip { Text(tooltip, style = AiTheme.type.caption) } },
        state = rememberTooltipState(),
    ) {
        // clickable comes before padding, so the horizontal padding is part of the click target
        // across the full 28dp height.
        Row(
            modifier = modifier
                .fillMaxWidth()
                .height(28.dp)
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Here the per-service dots and the summary would tell the same story, so one muted
            // dot is enough.
            if (allUnavailable) {
                // Collapse to a single muted dot when every service is unavailable.
                ServiceDot(ServerState.Unavailable)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs), verticalAlignment = Alignment.Top) {
                    services.forEach { (_, state, _) -> ServiceDot(state) }
                }
            }
            // The fixed gap keeps the summary text from touching the last dot.
            Spacer(Modifier.width(AiSpacing.sm))
            Text(
                text = summary,
                color = summaryColor,
                maxLines = 1,
                style = AiTheme.type.caption,
            )
        }
    }
}

/**
 * Slot used by [ServerStatusStrip] showing the active training job as a
 * status pill whose tone follows [TrainingStripState.tone]. Tapping it
 * invokes [onClick].
 */
@Composable
fun TrainingStatusSlot(
    state: TrainingStripState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = AiSpacing.md, vertical = AiSpacing.xs)
            .testTag("ai.training.statusStrip"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This maps each of the three training tones to the shared status palette; the when is
        // exhaustive.
        val status = when (state.tone) {
            TrainingStripState.Tone.INFO -> AiStatus.Info
            TrainingStripState.Tone.WARNING -> AiStatus.Warning
            TrainingStripState.Tone.DANGER -> AiStatus.Danger
        }
        // The pill's label text and pulse flag come straight from the training state, without
        // change.
        StatusPill(
            label = state.text,
            status = status,
            pulse = state.pulse,
        )
    }
}

/** Per-service 6dp dot, colored by the service state. */
@Composable
private fun ServiceDot(state: ServerState) {
    val c = AiTheme.colors
    // Unavailable uses a border color rather than a status color, so it reads as inactive rather
    // than as an alert.
    val color = when (state) {
        ServerState.Running -> c.success.fg
        ServerState.Starting -> c.warning.fg
        ServerState.Failed -> c.danger.fg
        ServerState.Unavailable -> c.borderStrong
    }
    if (state == ServerState.Starting) {
        // Slow pulse on the start state — visually distinct from the steady
        // Running green so users see "still warming up" at a glance. We use
        // `rememberInfiniteTransition` so the animation keeps ticking for as
        // long as `Starting` is the active state, and stops cleanly when it
        // transitions to `Running`/`Failed`.
        val infinite = rememberInfiniteTransition()
        // Alpha runs linearly from 0.4 to 1 over 900ms and then back. One full dim-bright-dim
        // cycle takes 1800ms.
        val alpha by infinite.animateFloat(
            initialValue = 0.4f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 900, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse,
            ),
        )
        // alpha is applied before clip and background, so the whole drawn dot fades.
        Box(modifier = Modifier.size(6.dp).alpha(alpha).clip(CircleShape).background(color))
    } else {
        Box(modifier = Modifier.size(6.dp).clip(CircleShape).background(color))
    }
}

/**
 * Non-blocking incident banner shown whenever the MCP server or the Local
 * API reports `Failed`. The dismiss button hides it for the current
 * incident; a different failure fingerprint shows it again. A "Retry"
 * button is offered when [ServerControl.supportsRestart] is set.
 */
@Composable
fun IncidentBanner(
    snapshot: ServerHealthSnapshot,
    serverControl: ServerControl,
    modifier: Modifier = Modifier,
) {
    val c = AiTheme.colors
    val anyFailed = snapshot.mcpServer == ServerState.Failed ||
        snapshot.localApiServer == ServerState.Failed
    // The remember is keyed on anyFailed. Once every failure clears, the dismissed fingerprint
    // resets to null, so a later recurrence of even the identical failure shows the banner again.
    var dismissedFingerprint by remember(anyFailed) { mutableStateOf<String?>(null) }
    // The fingerprint joins both states and both messages, with null messages included as text. A
    // change in either service's state or message therefore counts as a new incident.
    val currentFingerprint = listOf(
        snapshot.mcpServer, snapshot.mcpErrorMessage,
        snapshot.localApiServer, snapshot.localApiErrorMessage,
    ).joinToString("|")
    // The banner shows only while something has failed and the user has not dismissed this exact
    // fingerprint.
    val visible = anyFailed && dismissedFingerprint != currentFingerprint
    // The scope belongs to this composition, so a restart still in flight is cancelled if the
    // banner leaves the composition.
    val scope = rememberCoroutineScope()

    // Expansion and fade-in take 150ms. On exit, the fade (80ms) ends before the shrink (120ms).
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = expandVertically(animationSpec = tween(150)) + fadeIn(animationSpec = tween(150)),
        exit = shrinkVertically(animationSpec = tween(120)) + fadeOut(animationSpec = tween(80)),
    ) {
        // When both services have failed, only the MCP failure is named in the headline, though
        // both feed the fingerprint.
        val headline = if (snapshot.mcpServer == ServerState.Failed) {
            "MCP server failed — ${snapshot.mcpErrorMessage ?: "see Logs & Diagnostics"}"
        } else {
            "Local API failed — ${snapshot.localApiErrorMessage ?: "see Logs & Diagnostics"}"
        }
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(c.danger.bg)
                    .padding(horizontal = AiSpacing.md, vertical = AiSpacing.xs),
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Default.ErrorOutline,
                    null,
                    Modifier.size(14.dp),
                    tint = c.danger.fg,
                )
                // The weight lets the headline take the leftover width, which keeps Retry and
                // Dismiss pinned to the end. Long messages are cut to one line.
                Text(
                    text = headline,
                    modifier = Modifier.weight(1f),
                    color = c.textPrimary,
                    maxLines = 1,
                    style = AiTheme.type.caption,
                )
                // Retry appears only when the control reports restart support, and it calls
                // restartAll rather than a per-service restart.
                if (serverControl.supportsRestart) {
                    GhostButton(
                        "Retry",
                        onClick = { scope.launch { serverControl.restartAll() } },
                        size = AiButtonSize.Compact,
                    )
                }
                // Dismissing stores the current fingerprint. The banner stays hidden until the
                // fingerprint changes or failures clear.
                IconButton(onClick = { dismissedFingerprint = currentFingerprint }) {
                    Icon(
                        Icons.Default.Close,
                        "Dismiss",
                        Modifier.size(13.dp),
                        tint = c.textSecondary,
                    )
                }
            }
            // The divider separates the banner from the content below, in the danger border color.
            HorizontalDivider(thickness = 1.dp, color = c.danger.border)
        }
    }
}

/** Vertical 1dp hairline in the border color. */
@Composable
fun ShellHairline(modifier: Modifier = Modifier) {
    // The caller's modifier is applied first and only the width is fixed here. Any height comes
    // from that modifier or from the parent's constraints.
    Box(modifier.width(1.dp).background(AiTheme.colors.border))
}
