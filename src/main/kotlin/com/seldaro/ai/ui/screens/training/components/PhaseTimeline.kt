/*
 * Renders a job's phase progression as a wrapping row of status pills, in the order
 * PhaseTimelineModel.of returns. Each pill's text comes from PhaseTimelineModel.label, its colour
 * from the phase status, and only the current phase pulses.
 */
package com.seldaro.ai.ui.screens.training.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobState
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing

/**
 * @param phase the latest progress phase, or null when none is known.
 */
@Composable
fun PhaseTimeline(
    kind: JobKind,
    state: JobState,
    phase: String?,
    modifier: Modifier = Modifier,
) {
    val entries = PhaseTimelineModel.of(kind, state, phase)
    // An empty timeline draws nothing at all; PROVISION jobs always reach here, since they have no
    // phases.
    if (entries.isEmpty()) return
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
    ) {
        // For a QUEUED job, the first pill is the wait reason, such as "awaiting_gpu" shown as
        // "waiting for the GPU".
        entries.forEach { (name, status) ->
            StatusPill(
                label = PhaseTimelineModel.label(name),
                status = when (status) {
                    PhaseStatus.DONE -> AiStatus.Success
                    PhaseStatus.CURRENT -> AiStatus.Info
                    PhaseStatus.FAILED -> AiStatus.Danger
                    // Pending covers phases not yet reached and the stopped phase of a cancelled
                    // or interrupted run.
                    PhaseStatus.PENDING -> AiStatus.Neutral
                },
                pulse = status == PhaseStatus.CURRENT,
            )
        }
    }
}
