/*
 * Renders the detail page for the selected run from one JobsUiState and sends user actions to the
 * view model. With no summary, it shows only a load error with retry, or a loading state, plus a
 * back button. Otherwise it shows the header, status pills, banners, the actions row, metrics,
 * progress, the phase timeline and the selected tab's content. The cancel and compare dialogs hang
 * off two local states composed after the scrolling column. The actions row and the artifacts tab
 * set those states, and confirmCancel and submitComparison clear them before calling the view
 * model.
 */
package com.seldaro.ai.ui.screens.training

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainingJobDetail
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.screens.training.components.CompareRequestDialog
import com.seldaro.ai.ui.screens.training.components.PhaseTimeline
import com.seldaro.ai.ui.screens.training.components.SampleCompare
import com.seldaro.ai.ui.screens.training.components.SampleRows
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.JobActions
import com.seldaro.ai.viewmodel.JobsUiState
import com.seldaro.ai.viewmodel.ParkedReasons
import com.seldaro.ai.viewmodel.TrainingJobsViewModel
import kotlinx.serialization.json.JsonObject

// The TrainingJobDetail screen composable, which lays out a job's header,
// status line, banners, tabs and dialogs.
@Composable
fun TrainingJobDetail(
    state: JobsUiState,
    vm: TrainingJobsViewModel,
    env: TrainingEnvironment,
    onBack: () -> Unit,
    onChatWith: (String) -> Unit,
    onDuplicate: (JsonObject) -> Unit,
    onRetrain: (TrainingJobDetail, String?) -> Unit,
    modifier: Modifier = Modifier,
    /** Open the cancel confirm dialog on first composition. */
    showCancelInitially: Boolean = false,
) {
    val summary = state.selectedSummary
    // Keyed on the selected job id, so switching jobs resets the cancel flag to
    // showCancelInitially.
    val showCancel = remember(state.selectedJobId) { mutableStateOf(showCancelInitially) }
    // rememberSaveable survives recreation of the screen state, while the job-id key still resets
    // the tab to OVERVIEW when another job is opened; comparing below has no key and carries over
    // between jobs.
    val tab = rememberSaveable(state.selectedJobId) { mutableStateOf(JobTab.OVERVIEW) }
    // A model whose compare was just requested, pending confirmation.
    val comparing = remember { mutableStateOf<String?>(null) }

    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(AiSpacing.xl)
            .testTag("ai.training.job"),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
    ) {
        // The early return only leaves the column; the cancel dialog below also requires a
        // summary, so it stays closed here.
        if (summary == null) {
            // No summary for the selected job: show the load error with a retry, or a loading state.
            state.detailError?.let {
                // Retry reopens the selected job; with no selected id the button does nothing.
                FailureBanner(it, onRetry = { state.selectedJobId?.let { id -> vm.openJob(id) } })
            } ?: LoadingState(label = "Loading the job…")
            GhostButton("Back to runs", onBack, leadingIcon = Icons.AutoMirrored.Filled.ArrowBack)
            return@Column
        }
        // A detail still holding another job's data is ignored, so the tabs never mix one job's
        // spec with this job's summary.
        val detail = state.detail?.takeIf { it.summary.id == summary.id }
        val title = summary.name.ifBlank { summary.id }

        PageHeader(
            title = title,
            subtitle = subtitle(summary, detail, env.label(state.host)),
            badge = { JobStateSlot(summary) },
            actions = { RunsBackButton(onBack) },
        )

        // Facts line: backend · run kind · attempt, and whether the run is followed live.
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
            StatusPill(JobStats.backendChip(summary, state.facts.device), AiStatus.Neutral)
            StatusPill(JobStateLabels.kind(summary.kind), AiStatus.Neutral)
            // The attempt pill appears only for retries, so a first attempt shows no count.
            if (summary.attempt > 1) StatusPill("attempt ${summary.attempt}", AiStatus.Neutral)
            // following drives both the text and the tone: a followed run gets a pulsing Info
            // "live" pill, any other a neutral "settled" one.
            StatusPill(
                if (state.following) "live" else "settled",
                if (state.following) AiStatus.Info else AiStatus.Neutral,
                Modifier.testTag("ai.training.job.following"),
                pulse = state.following,
            )
        }
        JobFactsLine(state)

        // A parked run: the reason and the way out.
        if (summary.state == JobState.INTERRUPTED) {
            val reason = ParkedReasons.describe(summary.parkedReason) +
                " Resume it with the Resume button or `seldaro train run --resume <job>`."
            // The banner is Warning once the run has settled and Info before that; its retry slot
            // resumes the run only when JobActions allows a resume.
            ErrorBanner(
                reason,
                modifier = Modifier.testTag("ai.training.job.parked"),
                status = if (summary.settled) AiStatus.Warning else AiStatus.Info,
                onRetry = if (JobActions.canResume(summary)) ({ vm.resume() }) else null,
            )
        }

        // A failure kept on a run in any other state, such as SUCCEEDED, is not shown.
        val error = summary.failure?.takeIf {
            summary.state == JobState.FAILED || summary.state == JobState.INTERRUPTED
        }
        error?.let { FailureBanner(it, Modifier.testTag("ai.training.job.error")) }

        // Action errors and notices both close through the same dismissNotice call.
        state.actionError?.let { FailureBanner(it, onDismiss = vm::dismissNotice) }
        state.notice?.let { ErrorBanner(it, status = AiStatus.Success, onDismiss = vm::dismissNotice) }

        JobActionsRow(
            summary = summary,
            detail = detail,
            busy = state.busy,
            vm = vm,
            onShowCancel = { showCancel.value = true },
            onRetrain = onRetrain,
            onDuplicate = onDuplicate,
        )

        // The first train loss in the snapshot.
        val firstLoss = state.snapshot?.metrics
            ?.firstOrNull { it.kind == "train" }
            ?.loss
        // firstLoss is handed in so the train-loss stat can show the change since the first train
        // point in the snapshot.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) { JobMetricStats(summary, firstLoss, state) }

        // A reported progress value gives a determinate bar; without one, an unsettled run gets an
        // indeterminate bar and a settled run none. The trailing else Unit gives the if a value so
        // it can stand on the right of the elvis.
        JobStats.progress(summary)
            ?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth(), color = AiTheme.colors.accent, trackColor = AiTheme.colors.borderSubtle) }
            ?: if (!summary.settled)
                // Live but no progress reported yet: show it moving, not frozen at 0%.
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = AiTheme.colors.accent, trackColor = AiTheme.colors.borderSubtle)
            else Unit

        PhaseTimeline(kind = summary.kind, state = summary.state, phase = summary.phase)

        // The selected index is the enum ordinal, which matches JobTabs emitting one tab per entry
        // in entries order.
        PrimaryTabRow(selectedTabIndex = tab.value.ordinal, tabs = { JobTabs(tab) })

        when (tab.value) {
            JobTab.OVERVIEW -> OverviewTab(summary, detail, state)
            JobTab.LOGS -> LogsTab(summary, state, env)
            JobTab.SAMPLES -> {
                // A compare run takes its rows from the compare samples, not the snapshot.
                val rows = if (SampleRows.isCompare(summary)) {
                    SampleRows.forCompareJob(state.compareSamples)
                } else SampleRows.forTrainJob(summary, detail?.spec, state.snapshot?.samples ?: emptyList())
                SampleCompare(rows, summary.id, onRate = vm::rate)
            }
            // onCompare stores the model in comparing, which opens the compare dialog below.
            JobTab.ARTIFACTS -> ArtifactsTab(
                detail = detail,
                state = state,
                env = env,
                onChatWith = onChatWith,
                onCompare = { comparing.value = it },
            )
            JobTab.SPEC -> SpecTab(summary, detail, onDuplicate, onRetrain)
        }
    }

    // Dialogs are composed outside the scrolling column; requiring a summary keeps the cancel
    // dialog from opening while the job is still loading, even when showCancelInitially is true.
    if (showCancel.value && summary != null) {
        CancelDialog(
            onDismiss = { showCancel.value = false },
            onStop = { confirmCancel(vm, showCancel, it) },
        )
    }
    // The dialog stays open while a compare is in flight, showing busy when state.busy is
    // "compare"; only dismissing it or submitComparison clears comparing.
    comparing.value?.let { model ->
        CompareRequestDialog(
            model,
            null,
            busy = state.busy == "compare",
            onDismiss = { comparing.value = null },
            onStart = { submitComparison(vm, comparing, it) },
        )
    }
}
