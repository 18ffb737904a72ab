package com.seldaro.ai.ui.screens.training

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.seldaro.ai.training.TrainingJobDetail
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiCard
import com.seldaro.ai.ui.components.AiConfirmDialog
import com.seldaro.ai.ui.components.AiSeverity
import com.seldaro.ai.ui.components.AiSpinner
import com.seldaro.ai.ui.components.DangerButton
import com.seldaro.ai.ui.components.EmptyState
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.InlineBanner
import com.seldaro.ai.ui.components.KeyValueRow
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.TextMonoCopy
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.JobsUiState
import com.seldaro.ai.viewmodel.TrainingJobsViewModel
import com.seldaro.ai.viewmodel.WizardFormat

@Composable
internal fun TrainingJobDetail(
    viewModel: TrainingJobsViewModel,
    env: TrainingEnvironment,
    modifier: Modifier = Modifier,
    onClose: (() -> Unit)? = null,
    onChatWith: ((String) -> Unit)? = null,
    onRetrain: ((datasetRef: String, fileName: String) -> Unit)? = null,
    onDuplicate: ((TrainingJobDraft) -> Unit)? = null,
    onCompareArtifacts: ((String) -> Unit)? = null,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // With nothing selected the screen draws nothing at all, and the dialogs below are never
    // reached.
    val summary = state.selected ?: return
    // Keyed on the job id, so the refresh runs once each time the selection changes, not on every
    // recomposition.
    LaunchedEffect(summary.id) { viewModel.refreshSelected() }
    var confirmCancel by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    val background = AiTheme.colors.bg3

    Column(
        modifier
            .fillMaxSize()
            .background(background)
    ) {
        // Header with key actions.
        Row(
            Modifier
                .fillMaxWidth()
                .background(AiTheme.colors.bgCard)
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (onClose != null) {
                GhostButton("Back", onClose, size = AiButtonSize.Compact, icon = Icons.Filled.ArrowBack)
                Spacer(Modifier.width(8.dp))
            }
            Text(
                "${summary.algorithm} · ${TrainingFormat.short(summary.id)}",
                style = AiTheme.type.body.copy(fontWeight = FontWeight.SemiBold),
                modifier = Modifier.weight(1f),
            )
            JobActionsRow(summary, state.detail, state, viewModel, onShowCancel = { confirmCancel = true },
                onRetrain = onRetrain, onDuplicate = onDuplicate)
            // Delete is only offered once the job is terminal. Active jobs get Cancel in the
            // actions row instead.
            if (summary.isTerminal) {
                Spacer(Modifier.width(8.dp))
                DangerButton("Delete", { confirmDelete = true }, size = AiButtonSize.Compact)
            }
        }

        // Tabs.
        val tabs = listOf("Overview", "Metrics", "Logs", "Artifacts")
        // The tab row relies on ordinal order: the tabs list and DetailTab.entries must have the
        // same length and order, or the indicator and the click mapping point at the wrong tab or
        // index out of range.
        PrimaryTabRow(
            selectedTabIndex = state.tab.ordinal,
            containerColor = AiTheme.colors.bgCard,
            contentColor = AiTheme.colors.acc,
            indicator = { positions ->
                TabRowDefaults.PrimaryIndicator(
                    modifier = Modifier.tabIndicatorOffset(positions[state.tab.ordinal]),
                    color = AiTheme.colors.acc,
                )
            },
        ) {
            // Index i is turned back into DetailTab.entries[i], so adding a tab means adding it to
            // both the list above and the enum in the same position.
            tabs.forEachIndexed { i, label ->
                Tab(
                    selected = state.tab.ordinal == i,
                    onClick = { viewModel.setTab(DetailTab.entries[i]) },
                    text = { Text(label, style = AiTheme.type.ui) },
                    selectedContentColor = AiTheme.colors.acc,
                    unselectedContentColor = AiTheme.colors.tx2,
                )
            }
        }

        // weight(1f) gives the tab content all the height left under the header and tab row.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            val detail = state.detail
            when (state.tab) {
                DetailTab.OVERVIEW -> OverviewTab(summary, detail, state)
                DetailTab.METRICS -> MetricsTab(detail, state)
                DetailTab.LOGS -> LogsTab(summary, state, env)
                // The artifact id that ArtifactsTab passes is ignored here; the comparison always
                // opens for the whole selected job.
                DetailTab.ARTIFACTS -> ArtifactsTab(detail, state, env, onChatWith, { viewModel.openCompare(summary) })
            }
        }
    }

    if (confirmCancel) {
        AiConfirmDialog(
            title = "Cancel training job?",
            message = "The job container is stopped (SIGTERM, then SIGKILL after the grace period). " +
                if (summary.workerId != null)
                    "Jobs running on a worker are drained; the worker keeps serving inference."
                else "",
            confirmText = "Cancel job", destructive = true,
            onConfirm = { confirmCancel = false; viewModel.cancel(summary) },
            onDismiss = { confirmCancel = false },
        )
    }
    // Both dialogs clear their flag before starting the action, so the dialog closes even if the
    // action recomposes the screen.
    if (confirmDelete) {
        AiConfirmDialog(
            title = "Delete this training job?",
            message = "The job record and status go away. On worker jobs the platform removes artifacts " +
                "first; local artifact bundles are removed on this device (approved paths only).",
            confirmText = "Delete", destructive = true,
            onConfirm = { confirmDelete = false; viewModel.delete(summary) },
            onDismiss = { confirmDelete = false },
        )
    }
}

@Composable
private fun OverviewTab(summary: TrainingJobSummary, detail: TrainingJobDetail?, state: JobsUiState) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Preemption / resume banner, kept separate from failure handling.
        if (summary.status == JobStatus.PREEMPTED || summary.paused || summary.retries > 0) {
            // Precedence is preempted, then paused, then resumed-after-retry. A preempted job that
            // also has retries shows only the preemption text.
            val status = if (summary.status == JobStatus.PREEMPTED)
                "Preempted by cluster scheduler — saved checkpoints and status are preserved; the job will resume."
            else if (summary.paused)
                "Paused by cluster scheduling. State and checkpoints are preserved."
            else "Resumed from preserved checkpoint; retry attempt ${summary.retries}."
            InlineBanner(
                status,
                if (summary.status == JobStatus.PREEMPTED) AiSeverity.Info else AiSeverity.Info,
            )
        }
        PanelCard("Run details") {
            KeyValueRow("Job", summary.id, mono = true, monoTwoWayCopy = true)
            KeyValueRow("Created", TrainingFormat.time(summary.createdAt))
            KeyValueRow("Started", TrainingFormat.time(summary.startedAt))
            KeyValueRow("Finished", TrainingFormat.time(summary.finishedAt))
            // Shown only when both times are known. The difference is in milliseconds, and
            // duration takes seconds: 90 000 apart gives 90.
            summary.startedAt?.let { start ->
                summary.finishedAt?.let { end ->
                    KeyValueRow("Duration", WizardFormat.duration((end - start) / 1000))
                }
            }
            KeyValueRow("Submitted by", summary.submittedBy)
            summary.phase?.let { KeyValueRow("Phase", it.replace('_', ' ')) }
            summary.resumeFidelity?.let { KeyValueRow("Checkpoint fidelity", it.wire.replace('_', ' ')) }
        }
        // The Attempts panel appears only when there was more than one attempt; a single attempt
        // adds nothing beyond Run details.
        detail?.attempts?.takeIf { it.size > 1 }?.let { attempts ->
            PanelCard("Attempts") {
                attempts.forEach { a ->
                    KeyValueRow(
                        "#${a.attempt}",
                        buildList {
                            // Each row reads start time, then end state, resume fidelity and exit
                            // code, each only when present, joined by " · ".
                            add(TrainingFormat.time(a.startedAt))
                            a.endState?.let { add(it) }
                            a.resumeFidelity?.let { add("resumed (${it.wire})") }
                            a.exitCode?.let { add("exit $it") }
                        }.joinToString(" · "),
                    )
                }
            }
        }
    }
}

@Composable
private fun LogsTab(summary: TrainingJobSummary, state: JobsUiState, env: TrainingEnvironment) {
    // The filter lives only while the Logs tab is composed, so switching tabs resets it to INFO.
    val levelDelegate = remember { mutableStateOf(LogLevel.INFO) }
    var level by levelDelegate
    // INFO doubles as "show everything": it is not offered as a chip, and any other level shows
    // only lines of exactly that level.
    val shown = state.logLines.filter { level == LogLevel.INFO || it.level == level }
    val scroll = androidx.compose.foundation.rememberScrollState()
    val uri = LocalUriHandler.current
    val clipboard = LocalClipboardManager.current
    val copy: (String) -> Unit = { clipboard.setText(AnnotatedString(it)) }

    val logFile = state.logFilePath
    Column(Modifier.fillMaxSize().padding(12.dp)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            (LogLevel.entries.filter { it != LogLevel.INFO }).forEach { l ->
                FilterChip(
                    selected = level == l,
                    onClick = { level = l },
                    label = { Text(l.name.lowercase().replaceFirstChar { it.uppercase() }, style = AiTheme.type.caption) },
                )
            }
            // Copies only the lines that pass the current filter, one per line.
            GhostButton("Copy", { copy(shown.joinToString("\n")) }, size = AiButtonSize.Compact, icon = Icons.Filled.ContentCopy)
            // Open file is offered only when a local file system is available.
            if (logFile != null && env.fileSystem != null) {
                // A failing URI handler, for example when nothing can open file URIs, is swallowed
                // so the click cannot crash the screen.
                GhostButton("Open file", { runCatching { uri.openUri(FileUris.of(logFile)) } },
                    size = AiButtonSize.Compact, icon = Icons.Filled.FolderOpen)
            }
        }
        Spacer(Modifier.height(8.dp))
        // Log file path as copyable text.
        logFile?.let { path ->
            Spacer(Modifier.height(4.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Log file",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.tx2,
                    modifier = Modifier.padding(end = 8.dp),
                )
                TextMonoCopy(path, copyValue = path, modifier = Modifier.weight(1f))
            }
        }
        Spacer(Modifier.height(8.dp))
        // Takes the remaining height under the controls. Scroll is applied inside the padding, so
        // the border stays fixed while the lines scroll.
        Box(
            Modifier.fillMaxWidth().weight(1f)
                .clip(RoundedCornerShape(8.dp))
                .background(AiTheme.colors.bgInput)
                .border(1.dp, AiTheme.colors.bdr, RoundedCornerShape(8.dp))
                .padding(10.dp)
                .verticalScroll(scroll)
        ) {
            if (shown.isEmpty()) {
                Text(
                    when {
                        // Checked in order: loading wins only while nothing has loaded yet, and
                        // the not-persisted note needs a finished job with the unfiltered view.
                        // Every other empty case falls through to the level message.
                        state.loadingLogs && state.logLines.isEmpty() -> "Loading logs…"
                        !summary.isActive && state.logLines.isEmpty() && level == LogLevel.INFO ->
                            "Logs were not persisted locally for this run (it may predate this version). " +
                                "The job's final status is shown in Overview."
                        else -> "No log lines match the selected level."
                    },
                    style = AiTheme.type.bodySm,
                    color = AiTheme.colors.tx3,
                )
            } else {
                Column {
                    shown.forEach { line ->
                        Row {
                            Text(formatClock(line.timestamp), style = AiTheme.type.code,
                                color = AiTheme.colors.tx3)
                            Spacer(Modifier.width(6.dp))
                            Text("[${line.level.name.lowercase()}]", style = AiTheme.type.code,
                                color = when (line.level) {
                                    LogLevel.ERROR -> AiTheme.colors.err
                                    LogLevel.WARN -> AiTheme.colors.warn
                                    else -> AiTheme.colors.tx2
                                })
                            Spacer(Modifier.width(6.dp))
                            Text(line.message, style = AiTheme.type.code, color = AiTheme.colors.tx1)
                        }
                    }
                    // The streaming marker shows only for active jobs, and only once at least one
                    // line is visible.
                    if (summary.isActive) {
                        Row(verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.padding(top = 6.dp)) {
                            AiSpinner(size = 11.dp)
                            Spacer(Modifier.width(6.dp))
                            Text("Streaming…", style = AiTheme.type.code, color = AiTheme.colors.tx3)
                        }
                    }
                }
                // Keyed on the number of shown lines, so it scrolls to the bottom when new lines
                // arrive or when a filter change alters the count.
                LaunchedEffect(shown.size) { scroll.animateScrollTo(scroll.maxValue) }
            }
        }
    }
}

@Composable
private fun ArtifactsTab(
    detail: TrainingJobDetail?,
    state: JobsUiState,
    env: TrainingEnvironment,
    onChatWith: ((String) -> Unit)?,
    onCompare: (String) -> Unit,
) {
    val uri = LocalUriHandler.current
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (detail == null || detail.artifacts.isEmpty()) {
            EmptyState(
                "No artifacts reported",
                "Artifact metadata appears here after the job writes checkpoints and the final model.",
            )
            // Ends the Column content early, so neither the Compare button nor any cards are drawn
            // when there are no artifacts.
            return@Column
        }
        // Opens a link, ignoring failures of the URI handler.
        val open: (String) -> Unit = { runCatching { uri.openUri(it) } }
        // Comparison needs at least two artifacts.
        if (detail.artifacts.size >= 2) {
            PrimaryButton("Compare run artifacts", { onCompare(detail.artifacts.first().id) },
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Filled.Analytics)
        }
        detail.artifacts.forEach { artifact ->
            AiCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(artifact.name, style = AiTheme.type.body.copy(fontWeight = FontWeight.SemiBold))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                labelize(artifact.type),
                                style = AiTheme.type.caption,
                                color = AiTheme.colors.tx3,
                            )
                            if (artifact.isBestCheckpoint) {
                                Spacer(Modifier.width(6.dp))
                                Surface(shape = RoundedCornerShape(4.dp), color = AiTheme.colors.ok) {
                                    Text(
                                        "best",
                                        style = AiTheme.type.caption,
                                        color = AiTheme.colors.onAccent,
                                        modifier = Modifier.padding(horizontal = 4.dp),
                                    )
                                }
                            }
                        }
                    }
                    artifact.validationScore?.let {
                        Text("score ${TrainingFormat.score(it)}", style = AiTheme.type.caption,
                            color = AiTheme.colors.tx2)
                        Spacer(Modifier.width(8.dp))
                    }
                    // Download stays disabled until the worker supplies a URL; the tooltip shows
                    // the URL itself or explains why it is missing.
                    GhostButton(
                        "Download",
                        { artifact.downloadUrl?.let { open(it) } },
                        enabled = artifact.downloadUrl != null,
                        tooltip = artifact.downloadUrl ?: "Available after the worker generates a download URL",
                        size = AiButtonSize.Compact,
                        icon = Icons.Filled.Download,
                    )
                }
                Spacer(Modifier.height(4.dp))
                val meta = buildList {
                    add(TrainingFormat.bytes(artifact.sizeBytes))
                    artifact.localPath?.let { add(it) }
                    add("created ${TrainingFormat.time(artifact.createdAt)}")
                }.joinToString(" · ")
                Text(meta, style = AiTheme.type.caption, color = AiTheme.colors.tx3)
                artifact.localPath?.let { localPath ->
                    // Open is only offered for absolute local paths.
                    val absolute = env.fileSystem?.isAbsolute(localPath) == true
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextMonoCopy(localPath, modifier = Modifier.weight(1f))
                        if (absolute) {
                            GhostButton("Open", { open(FileUris.of(localPath)) },
                                size = AiButtonSize.Compact)
                        }
                    }
                }
                // Any artifact whose type contains "model", in any case, offers chat.
                if (onChatWith != null && artifact.type.contains("model", true)) {
                    Spacer(Modifier.height(6.dp))
                    GhostButton(
                        "Chat with this model",
                        { onChatWith(artifact.eventualRegisteredModelRef()) },
                        size = AiButtonSize.Compact,
                        icon = Icons.Filled.Chat,
                    )
                }
            }
        }
    }
}

@Composable
private fun JobActionsRow(
    summary: TrainingJobSummary,
    detail: TrainingJobDetail?,
    state: JobsUiState,
    vm: TrainingJobsViewModel,
    onShowCancel: () -> Unit,
    onRetrain: ((datasetRef: String, fileName: String) -> Unit)?,
    onDuplicate: ((TrainingJobDraft) -> Unit)?,
) {
    // Membership in pausedJobs switches the pause button's label to "Resuming…".
    val pausedChecked = state.pausedJobs.contains(summary.id)
    if (summary.isActive) {
        // Cost cap: shown when a budget is configured; predictive wording depends on the
        // estimate's provenance.
        val config = summary.config
        val estimate = summary.costEstimate
        when {
            // Cost status lives on the detail, so nothing budget-related is drawn until the detail
            // has loaded.
            detail == null -> {}   // budget header waits for the detail
            config.maxCostUsd != null -> {
                Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Budget snapshot reported for the job, with its confidence label and as-of time.
                    val costBudgetStatus = detail.costBudgetStatus
                    if (costBudgetStatus != null) {
                        val parts = buildList {
                            costBudgetStatus.elapsedSeconds?.let { add("Elapsed ${WizardFormat.duration(it)}") }
                            costBudgetStatus.accruedUsd?.let { add("accrued ${TrainingFormat.cost(it)}") }
                            costBudgetStatus.budgetUsd?.let { add("cap ${TrainingFormat.cost(it)}") }
                        }.toMutableList()
                        // If none of elapsed, accrued and cap are known, this placeholder keeps
                        // the banner from showing only a confidence label.
                        if (parts.isEmpty()) parts.add("Budget status recorded")
                        parts.add(costBudgetStatus.costConfidence.tokens.label)
                        costBudgetStatus.hourlyRate?.let {
                            parts.add("rate ${TrainingFormat.cost(it)}/hr")
                        }
                        costBudgetStatus.asOf?.let { parts.add("as of ${formatClock(it)}") }
                        InlineBanner(
                            "Budget progress — ${parts.joinToString(" · ")}",
                            AiSeverity.Info,
                            modifier = Modifier.weight(1f),
                        )
                    } else {
                        // Predictive wording only for known provenances; otherwise the cap
                        // alone is stated.
                        val adherence = when (estimate?.confidenceTokens?.provenance) {
                            "catalog", "user_override", "addon_catalog", "actual_to_date" ->
                                " · predicted to stay within cap"
                            "weak_prior", "fake" ->
                                " · weak prediction — platform caps still apply"
                            // An unknown or missing provenance gets no prediction wording; only
                            // the cap is stated.
                            null -> ""
                            else -> ""
                        }
                        InlineBanner("Cost cap: ${TrainingFormat.cost(config.maxCostUsd)}$adherence",
                            AiSeverity.Info, modifier = Modifier.weight(1f))
                    }
                }
                // Warning when the cap rests on a weak-prior estimate.
                if (estimate?.confidenceTokens?.provenance == "weak_prior") {
                    // This warning sits outside the status/estimate branch, so it also appears
                    // next to a live budget snapshot.
                    InlineBanner(
                        "Cost cap set — prediction is low-confidence. The cap and Brev instance termination still apply.",
                        AiSeverity.Warn,
                    )
                }
            }
            else -> {}
        }
        Spacer(Modifier.width(8.dp))
        // The Pause control is offered only when the summary says worker pausing is possible.
        if (summary.canPauseWorkerJob) {
            OutlinedButton(onClick = { vm.togglePause(summary) }) {
                Text(
                    when {
                        pausedChecked -> "Resuming…"
                        else -> "Pause"
                    },
                    style = AiTheme.type.ui,
                    color = AiTheme.colors.tx1,
                )
            }
        }
        DangerButton("Cancel", onShowCancel, size = AiButtonSize.Compact)
    } else {
        // Terminal jobs: retrain and duplicate need a known dataset path.
        Spacer(Modifier.width(8.dp))
        // Retrain needs the job to allow it, a handler, and a recorded dataset path for this job
        // id; without the path the button is hidden.
        if (summary.canRetrain && onRetrain != null && state.datasetPaths.containsKey(summary.id)) {
            GhostButton("Retrain same…", {
                // The file name is the last path segment: "data/train/set.jsonl" gives
                // "set.jsonl", and a path with no '/' is used whole. If the path has vanished by
                // click time, the click does nothing.
                val fileName = state.datasetPaths[summary.id]?.substringAfterLast('/') ?: return@GhostButton
                onRetrain(state.datasetPaths[summary.id] ?: "", fileName)
            }, size = AiButtonSize.Compact, icon = Icons.Filled.Refresh)
        }
        Spacer(Modifier.width(4.dp))
        if (onDuplicate != null && state.datasetPaths.containsKey(summary.id)) {
            GhostButton("Duplicate", {
                // Same file-name rule as Retrain; the draft is built from the summary plus that
                // name.
                val fileName = state.datasetPaths[summary.id]?.substringAfterLast('/') ?: return@GhostButton
                onDuplicate(vm.duplicateDraftFor(summary, fileName))
            }, size = AiButtonSize.Compact, icon = Icons.Filled.ContentCopy)
        }
    }
}
