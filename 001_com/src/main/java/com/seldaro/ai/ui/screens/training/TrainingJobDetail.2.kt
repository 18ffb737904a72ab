package com.seldaro.ai.ui.screens.training

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobStatus
import com.seldaro.ai.training.TrainingJobDetail
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.screens.training.components.MetricChart
import com.seldaro.ai.ui.theme.AiColors
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.viewmodel.JobsUiState
import com.seldaro.ai.viewmodel.JobsViewModel
import java.util.Locale

/** One job: status, all tuning data, log tail, and (when saved) a link to the produced model. */
@Composable
fun TrainingJobDetail(
    jobId: String?,
    state: JobsUiState,
    vm: JobsViewModel,
    onBack: () -> Unit,
    onOpenInChat: (String) -> Unit,
) {
    // Keyed on jobId, so selectJob runs once per id rather than on every recomposition. A null id
    // selects nothing.
    LaunchedEffect(jobId) { jobId?.let { vm.selectJob(it) } }
    // Stays null until the job list holds this id, which keeps the screen on the loading or error
    // view.
    val summary = state.jobs.firstOrNull { it.id == jobId }
    // Holds a tab index of 0 to 2. It is kept only while this screen stays in composition and
    // returns to Overview after that.
    var tab by remember { mutableStateOf(0) }
    val tabs = listOf("Overview", "Logs", "Artifacts")

    Column(Modifier.fillMaxSize()) {
        if (summary == null) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // A set error replaces the loading text, so a failed load does not look like it is
                // still pending.
                Text(if (state.error != null) state.error else "Loading…", color = AiColors.Muted)
            }
        } else {
            Header(summary, state, vm, onBack, onOpenInChat)
            TabRow(selectedTabIndex = tab, containerColor = AiColors.Background, contentColor = AiColors.Text) {
                tabs.forEachIndexed { i, t -> Tab(selected = tab == i, onClick = { tab = i }, text = { Text(t) }) }
            }
            Box(Modifier.weight(1f).fillMaxSize().padding(AiSpacing.md)) {
                when (tab) {
                    0 -> OverviewTab(summary, state.detail, state)
                    1 -> LogsTab(state.logTail)
                    else -> ArtifactsTab(state, onOpenInChat)
                }
            }
        }
    }
}

@Composable
private fun Header(s: TrainingJobSummary, state: JobsUiState, vm: JobsViewModel, onBack: () -> Unit, onOpenInChat: (String) -> Unit) {
    PanelCard(Modifier.fillMaxWidth().padding(AiSpacing.md)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Back", tint = AiColors.Text4) }
            Column(Modifier.weight(1f)) {
                Text(s.title, color = AiColors.Text, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // A blank baseModelId falls back to modelName, so this line is never empty just
                // because the id is unset.
                Text(s.baseModelId.ifBlank { s.modelName }, color = AiColors.Text4, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            StatusPill(s.status)
        }
        Spacer(Modifier.height(AiSpacing.sm))
        when (s.status) {
            // Cancel is offered only for these active states. Finished jobs get no cancel button.
            JobStatus.RUNNING, JobStatus.PENDING, JobStatus.TRANSFERRING ->
                Button(onClick = { vm.cancel(s.id) }, colors = ButtonDefaults.buttonColors(containerColor = AiColors.Danger)) {
                    Text("Cancel Job", color = Color.White, fontWeight = FontWeight.SemiBold)
                }
            // Only a succeeded job with an output model gets a button. Chat opens only when
            // hfEnsureLocalModel returns an id.
            JobStatus.SUCCEEDED -> if (s.outputModelId != null) {
                Button(
                    onClick = { hfEnsureLocalModel(s.outputModelId)?.let { onOpenInChat(it) } },
                    colors = ButtonDefaults.buttonColors(containerColor = AiColors.Accent),
                ) { Text(if (s.outputModelId != null) "Open Fine-Tuned Model in Chat" else "Discover Fine-Tuned App", color = Color.White, fontWeight = FontWeight.SemiBold) }
            }
            else -> Unit
        }
    }
}

@Composable
private fun OverviewTab(summary: TrainingJobSummary, detail: TrainingJobDetail?, state: JobsUiState) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        // Training jobs always get a chart; other kinds only once metric points exist.
        if (summary.kind == JobKind.TRAIN || state.snapshot?.points?.isNotEmpty() == true) {
            // A training job with no snapshot still gets a chart, drawn from an empty point list.
            MetricChart(state.snapshot?.points ?: emptyList(), summary.baselineEvalLoss)
        }
        PanelCard(Modifier.fillMaxWidth(), "Run") {
            Text("Kind: ${summary.kind}", color = AiColors.Text)
            Text("Status: ${summary.status}", color = AiColors.Text)
            Text(summary.baseModelId.ifBlank { summary.modelName }, color = AiColors.Text4)
        }
        // The card is skipped both while detail is null and when it has no attempts.
        detail?.attempts?.takeIf { it.isNotEmpty() }?.let { attempts ->
            PanelCard(Modifier.fillMaxWidth(), "Attempts") {
                attempts.forEach { attempt ->
                    Text(attempt.toString(), color = AiColors.Text)
                }
            }
        }
    }
}

/**
 * Matching is case-insensitive substring search, and "error" is tested before "warn", so "WARN:
 * error in step 3" is ERROR and "warning" counts as WARNING. Locale.ROOT keeps lowercasing the
 * same on every device locale, e.g. under a Turkish locale.
 */
fun logLevelOf(line: String): LogLevel {
    val l = line.lowercase(Locale.ROOT)
    return when {
        "error" in l || "traceback" in l -> LogLevel.ERROR
        "warn" in l -> LogLevel.WARNING
        else -> LogLevel.INFO
    }
}
