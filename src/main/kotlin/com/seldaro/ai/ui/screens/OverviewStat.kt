/*
 * Turns a run's progress fraction and start time into a seconds-left figure, and draws a small
 * stat card of icon, value and label. The ETA keeps its last shown value in an EtaSmoother
 * remembered per run start, and every call passes that value through ProgressEta.clampMonotonic.
 * The caller supplies nowMs, so the figure changes only when the caller recomposes it with a new
 * time.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import com.seldaro.ai.engine.ProgressEta
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiSpacing
import kotlinx.coroutines.delay
import kotlin.time.Clock

/** Estimated seconds left; the smoother is recreated whenever a new run starts. */
@Composable
internal fun indexingEta(progress: Float, startedAtMs: Long, nowMs: Long): Long {
    // Keyed on startedAtMs, so a new run gets a fresh smoother and does not inherit the previous
    // run's displayed value.
    val smoother = remember(startedAtMs) { EtaSmoother() }
    // Elapsed time is measured from the run's start, in milliseconds.
    val candidate = ProgressEta.fractionEtaSeconds(progress, nowMs - startedAtMs)
    // The last shown value and the new candidate both go to clampMonotonic. Its result is written
    // back into the smoother, so the next recomposition compares against it rather than against
    // the raw estimate.
    smoother.displayedSec = ProgressEta.clampMonotonic(smoother.displayedSec, candidate)
    return smoother.displayedSec
}

@Composable
internal fun OverviewStat(
    label: String,
    value: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
) {
    // Icon, value and label are stacked inside PanelCard's content in that order, with md padding
    // around them.
    PanelCard(modifier = modifier, contentPadding = PaddingValues(AiSpacing.md)) {
        // Decorative only; the label Text next to it carries the meaning.
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        // The value is the large, semi-bold line, and the label under it is small and muted.
        Text(
            value,
            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.SemiBold),
        )
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
