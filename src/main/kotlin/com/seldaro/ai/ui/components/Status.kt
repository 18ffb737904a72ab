/*
 * Status widgets for Compose: tone-colored pills and dots, a metric readout, an error banner and
 * loading placeholders. AiStatus.tone() turns a status into a StatusTone, whose bg, border and fg
 * colors StatusPill, StatusDot and ErrorBanner use to style their surfaces. MetricStat shows its
 * delta through StatusPill, so both share one badge look. The pulsing dot in StatusPill and in
 * StatusDot runs the same infinite alpha animation. TintedPill skips the tone lookup and builds
 * its fill and border from one caller color.
 */
package com.seldaro.ai.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.ui.theme.StatusTone

/** Map domain status intent to the theme's tone trio. */
@Composable
fun AiStatus.tone(): StatusTone = when (this) {
    // Calls AiTheme.colors in every branch, so it needs a composable context and can only be
    // called from composable code.
    AiStatus.Success -> AiTheme.colors.success
    AiStatus.Warning -> AiTheme.colors.warning
    AiStatus.Danger  -> AiTheme.colors.danger
    AiStatus.Info    -> AiTheme.colors.info
    AiStatus.Neutral -> AiTheme.colors.neutral
}

/** Pill-shaped badge. `pulse = true` shows a 900ms pulsing dot instead of the icon. */
@Composable
fun StatusPill(
    label: String,
    status: AiStatus,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    pulse: Boolean = false,
) {
    // The tone fills the pill background, outlines it with its border color and colors the dot,
    // icon and text with fg.
    val tone = status.tone()
    // clip comes before background so the fill takes the pill shape. The border repeats the same
    // shape to match it. padding comes last, so it insets only the content and not the fill or
    // outline.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(AiRadius.pill))
            .background(tone.bg)
            .border(
                AiRadius.hairline,
                tone.border,
                RoundedCornerShape(AiRadius.pill),
            )
            .padding(horizontal = AiSpacing.sm, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // pulse wins over icon: with pulse = true a given icon is ignored. With neither set, only
        // the label shows.
        if (pulse) PulsingDot(tone)
        else if (icon != null) Icon(icon, null, modifier = Modifier.size(11.dp), tint = tone.fg)
        // maxLines = 1 keeps the pill one row high, so long labels are cut instead of wrapped.
        Text(label, style = AiTheme.type.caption, color = tone.fg, maxLines = 1)
    }
}

/** Pill with a caller-supplied color. */
@Composable
fun TintedPill(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // Fill and outline come from the one color, with alpha replaced by 0.12 and 0.24 while the
    // text uses the color as given. copy replaces alpha rather than scaling it, so a
    // half-transparent input still gets a 0.12 fill.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(AiRadius.pill))
            .background(color.copy(alpha = 0.12f))
            .border(AiRadius.hairline, color.copy(alpha = 0.24f), RoundedCornerShape(AiRadius.pill))
            .padding(horizontal = AiSpacing.sm, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, style = AiTheme.type.caption, color = color, maxLines = 1)
    }
}

/**
 * Fades a 6dp fg-colored circle linearly from 0.4 to full opacity over 900ms, then back again, so
 * one full cycle takes 1800ms.
 */
@Composable
private fun PulsingDot(tone: StatusTone) {
    // The transition is remembered across recompositions, so the fade keeps going without
    // restarting. It starts over only when the dot leaves and re-enters composition.
    val transition = rememberInfiniteTransition()
    val alpha by transition.animateFloat(
        initialValue = 0.4f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            tween(900, easing = LinearEasing),
            RepeatMode.Reverse,
        ),
    )
    Box(
        Modifier
            .size(6.dp)
            .alpha(alpha)
            .clip(CircleShape)
            .background(tone.fg),
    )
}

/** Labelled metric value with optional delta pill. */
@Composable
fun MetricStat(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    delta: String? = null,
    deltaStatus: AiStatus = AiStatus.Neutral,
) {
    val colors = AiTheme.colors
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        ) {
            // The icon is optional. Without one, the label row holds only the caption text.
            if (icon != null) {
                Icon(icon, null, modifier = Modifier.size(13.dp), tint = colors.textTertiary)
            }
            Text(label, style = AiTheme.type.caption, color = colors.textSecondary, maxLines = 1)
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            // Takes the display style but swaps in the numeric font family, so the value gets
            // display sizing with numeric glyphs.
            Text(
                value,
                style = AiTheme.type.display.copy(fontFamily = AiTheme.type.numeric.fontFamily),
                color = colors.textPrimary,
                maxLines = 1,
            )
            // The delta pill appears for any non-null delta, even an empty string. When delta is
            // null, deltaStatus has no effect.
            if (delta != null) StatusPill(label = delta, status = deltaStatus)
        }
    }
}

/** Inline error surface with optional retry + dismiss. */
@Composable
fun ErrorBanner(
    message: String,
    modifier: Modifier = Modifier,
    onRetry: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
    status: AiStatus = AiStatus.Danger,
) {
    // status only changes colors. The icon stays ErrorOutline even for Success or Info.
    val tone = status.tone()
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AiRadius.md),
        color = tone.bg,
        border = BorderStroke(AiRadius.hairline, tone.border),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = AiSpacing.md, vertical = AiSpacing.sm),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.ErrorOutline, null, modifier = Modifier.size(15.dp), tint = tone.fg)
            // weight(1f) gives the message all remaining width and pushes the buttons to the end.
            // Long messages wrap because no maxLines is set.
            Text(
                message,
                style = AiTheme.type.body,
                color = AiTheme.colors.textPrimary,
                modifier = Modifier.weight(1f),
            )
            // Each action shows only when its callback is given. Dismiss only calls onDismiss, so
            // the caller must remove the banner itself.
            if (onRetry != null) {
                GhostButton("Retry", onClick = onRetry, size = AiButtonSize.Compact)
            }
            if (onDismiss != null) {
                IconButton(onDismiss) {
                    // Unlike the decorative icons here, which pass null, this button has a content
                    // description so accessibility services can announce it.
                    Icon(Icons.Default.Close, "Dismiss", modifier = Modifier.size(14.dp))
                }
            }
        }
    }
}

/** Loading state — shimmer skeleton rows or a centered spinner. */
@Composable
fun LoadingState(
    modifier: Modifier = Modifier,
    label: String? = null,
    skeleton: Boolean = false,
) {
    val colors = AiTheme.colors
    // In skeleton mode the label is never shown, and modifier gets fillMaxWidth but no padding.
    if (skeleton) {
        val transition = rememberInfiniteTransition()
        // The range 0.35 to 0.7 is narrower than the pulsing dot's 0.4 to 1, and a 700ms
        // half-cycle makes a faster shimmer that never goes fully opaque.
        val alpha by transition.animateFloat(
            initialValue = 0.35f,
            targetValue = 0.7f,
            animationSpec = infiniteRepeatable(
                tween(700, easing = LinearEasing),
                RepeatMode.Reverse,
            ),
        )
        Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            // Three 12dp bars at 90%, 70% and 80% of the available width, all sharing one alpha so
            // they shimmer in step.
            listOf(0.9f, 0.7f, 0.8f).forEach { width ->
                Box(
                    Modifier
                        .fillMaxWidth(width)
                        .height(12.dp)
                        .alpha(alpha)
                        .clip(RoundedCornerShape(AiRadius.xs))
                        .background(colors.panelAlt)
                )
            }
        }
    } else {
        // The spinner branch pads by AiSpacing.xl on every side and centers the spinner, with an
        // optional caption below it.
        Column(
            modifier = modifier
                .fillMaxWidth()
                .padding(AiSpacing.xl),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
                color = colors.accent,
            )
            if (label != null) {
                Text(label, style = AiTheme.type.caption, color = colors.textSecondary)
            }
        }
    }
}

/** Small status dot, optionally pulsing. */
@Composable
fun StatusDot(
    status: AiStatus,
    modifier: Modifier = Modifier,
    pulse: Boolean = false,
) {
    val tone = status.tone()
    // Toggling pulse swaps branches, so the transition is created only while pulsing. Turning
    // pulse back on restarts the fade from 0.4.
    if (pulse) {
        val transition = rememberInfiniteTransition()
        val alpha by transition.animateFloat(
            initialValue = 0.4f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                tween(900, easing = LinearEasing),
                RepeatMode.Reverse,
            ),
        )
        // At 8dp this dot is larger than the 6dp dot inside StatusPill, and it passes the caller's
        // modifier first so the caller's modifiers come before size.
        Box(
            modifier
                .size(8.dp)
                .alpha(alpha)
                .clip(CircleShape)
                .background(tone.fg)
        )
    } else {
        Box(
            modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(tone.fg)
        )
    }
}
