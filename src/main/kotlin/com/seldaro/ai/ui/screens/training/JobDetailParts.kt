/*
 * Holds pieces of the run detail screen: header slots for the state pill and the back button, the
 * tab strip, the metric stats, and plain helpers that close a dialog and then call the view model.
 * JobTabs reads and writes a MutableState<JobTab> owned by the caller. confirmCancel and
 * submitComparison clear their caller-owned MutableState before calling vm.cancel or vm.compare.
 * Because of that order, the matching dialog drops out on the next recomposition however the call
 * turns out.
 */
package com.seldaro.ai.ui.screens.training

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.seldaro.ai.training.CompareRequest
import com.seldaro.ai.training.StopMode
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.MetricStat
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.viewmodel.JobsUiState
import com.seldaro.ai.viewmodel.TrainingJobsViewModel
import java.util.Locale

// Trailing slot of the page header: the run's state pill.
@Composable
internal fun JobStateSlot(summary: TrainingJobSummary) {
    JobStatePill(summary, Modifier.testTag("ai.training.job.state"))
}

// Leading slot of the page header: back to the runs list.
@Composable
internal fun RowScope.RunsBackButton(onBack: () -> Unit) {
    // Declared on RowScope, so it can only be called inside a row such as the page header's
    // actions slot.
    GhostButton(
        "Runs",
        onBack,
        Modifier.testTag("ai.training.job.back"),
        leadingIcon = Icons.AutoMirrored.Filled.ArrowBack,
    )
}

// ── Tabs ────────────────────────────────────────────────────────────────

@Composable
internal fun JobTabs(tabState: MutableState<JobTab>) {
    // Tabs follow JobTab entry order, and the caller's tab row selects by ordinal, so the two
    // agree only while that order holds; LOGS, for example, is tagged ai.training.job.tab.logs,
    // and Locale.ROOT keeps the lowercasing the same in every locale.
    JobTab.entries.forEach { t ->
        Tab(
            selected = tabState.value == t,
            onClick = { tabState.value = t },
            modifier = Modifier
                .heightIn(min = 44.dp)
                .testTag("ai.training.job.tab." + t.name.lowercase(Locale.ROOT)),
            text = { Text(t.label) },
        )
    }
}

// ── Metric facts ────────────────────────────────────────────────────────

@Composable
internal fun FlowRowScope.JobMetricStats(
    summary: TrainingJobSummary,
    first: Double?,
    state: JobsUiState,
) {
    // Declared on FlowRowScope so each stat becomes its own item in the caller's wrapping row.
    MetricStat("Step", JobStats.step(summary))
    // first is the first train loss in the snapshot, passed in so the train-loss delta can be
    // measured against it; the eval delta is computed without it.
    val (loss, lossDelta) = JobStats.trainLoss(summary, first)
    MetricStat("Train loss", loss, delta = lossDelta, deltaStatus = deltaStatus(lossDelta))
    val (eval, evalDelta) = JobStats.evalLoss(summary)
    MetricStat("Eval loss", eval, delta = evalDelta, deltaStatus = deltaStatus(evalDelta))
    // Throughput comes from the most recent point that reports it.
    val tokPerSec = state.snapshot?.metrics?.lastOrNull { it.tokPerSec != null }?.tokPerSec
    // Throughput is truncated, not rounded, so 123.9 tokens per second shows as 123; an em dash is
    // shown when no point reports throughput.
    MetricStat("Tokens / s", tokPerSec?.toLong()?.toString() ?: "\u2014")
    MetricStat("ETA", JobStats.eta(summary))
    MetricStat(
        "Peak memory",
        state.facts.peakMemBytes?.let { TrainingFormat.bytes(it) } ?: "\u2014",
    )
}

// ── Comparison and cancel callbacks ─────────────────────────────────────

private fun selectComparison(comparing: MutableState<String?>, id: String) {
    comparing.value = id
}

internal fun confirmCancel(
    vm: TrainingJobsViewModel,
    showCancel: MutableState<Boolean>,
    mode: StopMode,
) {
    // The flag is cleared before the view model call, so the dialog closes however the cancel
    // request turns out.
    showCancel.value = false
    vm.cancel(mode)
}

internal fun submitComparison(
    vm: TrainingJobsViewModel,
    comparing: MutableState<String?>,
    request: CompareRequest,
) {
    // The screen shows the compare dialog only while comparing holds a model, so clearing it here
    // closes the dialog before the request is sent.
    comparing.value = null
    vm.compare(request)
}
