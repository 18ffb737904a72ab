/*
 * Shows the overview of one job: a metric chart from the latest snapshot, a card with kind, state
 * and backend, and a card listing the attempts of the detail. The summary is always present. The
 * snapshot and the detail may be null, and each adds its sections only when present.
 */
package com.seldaro.ai.ui.screens.training

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.TrainingJobDetail
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.screens.training.components.MetricChart
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.JobsUiState

@Composable
internal fun OverviewTab(summary: TrainingJobSummary, detail: TrainingJobDetail?, state: JobsUiState) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        // Training jobs always get a chart; other kinds only once metric points exist.
        if (summary.kind == JobKind.TRAIN || state.snapshot?.metrics?.isNotEmpty() == true) {
            // A training job with no snapshot still gets a chart, drawn from an empty point list.
            MetricChart(state.snapshot?.metrics ?: emptyList(), summary.baselineEvalLoss)
        }
        // The Run card needs only the summary, so it always renders, even before the detail loads.
        PanelCard(Modifier.fillMaxWidth(), "Run") {
            Text("Kind: ${summary.kind}", color = AiTheme.colors.textPrimary)
            Text("Status: ${summary.state}", color = AiTheme.colors.textPrimary)
            // The backend is shown when known; otherwise the host field takes its place.
            Text(summary.backend ?: summary.host, color = AiTheme.colors.textTertiary)
        }
        // The card is skipped both while detail is null and when it has no attempts.
        detail?.attempts?.takeIf { it.isNotEmpty() }?.let { attempts ->
            PanelCard(Modifier.fillMaxWidth(), "Attempts") {
                // Each attempt is rendered through its toString, one line per attempt, in list
                // order.
                attempts.forEach { attempt ->
                    Text(attempt.toString(), color = AiTheme.colors.textPrimary)
                }
            }
        }
    }
}
