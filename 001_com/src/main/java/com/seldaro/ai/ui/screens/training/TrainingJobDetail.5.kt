/*
 * Renders the detail screen for one training job: a header, an action row, a tab strip, the body
 * of the selected tab and a stop-mode dialog. TrainingJobDetail opens a live event stream for the
 * shown job id and keeps the latest metadata snapshot from it. That snapshot is combined with the
 * fetched job into one JSON object, which the header, actions and most tabs read through
 * path-style keys. Tab choice, comparison target and dialog visibility are state owned by
 * TrainingJobDetail and passed down with callbacks. Artifact downloads fetch bytes over HTTP and
 * hand them to a file-save picker.
 */
package com.seldaro.ai.ui.screens.training

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import com.seldaro.ai.training.StopMode
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import io.github.vinceglb.filekit.core.FileKit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject

/**
 * Declaration order sets the order of the tab strip, and each constant's name is shown as its
 * label.
 */
private enum class JobTab { Overview, Metrics, Events, Logs, Checkpoints, Results }

@Composable
fun TrainingJobDetail(
    job: TrainingJob?,
    error: String?,
    api: ApiClient,
    ws: JobEventsSocket,
    clusters: List<Cluster>,
    isAdmin: Boolean,
    onBack: () -> Unit,
    onCancel: (StopMode) -> Unit,
    onResume: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val date = LocalDateTimeFormat.current
    val colors = AiTheme.colors
    val type = AiTheme.type
    // Remembered once, so the strip keeps the same list object across recompositions.
    val tabs = remember { JobTab.entries }
    var tab by remember { mutableStateOf(JobTab.Overview) }
    // Holds the id of the other run picked in the comparison picker, or null for none; both the
    // Overview and Metrics tabs read it.
    var comparing by remember { mutableStateOf<String?>(null) }
    var showCancel by remember { mutableStateOf(false) }

    // Latest snapshot seen on a live WebSocket envelope (takes precedence over the REST fetch in
    // [merged], so the detail reflects live status once the stream connects).
    var liveMeta by remember { mutableStateOf<JsonObject?>(null) }

    // Keyed on the job id, so a different id disposes the old stream and opens a new one. A null
    // id opens nothing. This effect sits above the early return below, so it is registered on
    // every composition.
    DisposableEffect(job?.id) {
        val id = job?.id
        if (id != null) {
            // Clearing first keeps a previous job's snapshot from being merged into the new job
            // before its first event arrives.
            liveMeta = null
            // The value ws.open returns is called on dispose. Only events that carry meta replace
            // the snapshot; other events leave it as it was.
            val close = ws.open(id) { event ->
                event.meta?.let { liveMeta = it }
            }
            onDispose { close() }
        } else {
            // DisposableEffect needs an onDispose result on every path, so this branch returns an
            // empty one.
            onDispose { }
        }
    }

    // With no job, only the header and a loading or error state are drawn. Returning here skips
    // the merge, the effects and the tabs below.
    if (job == null) {
        Column(modifier.fillMaxSize()) {
            PageHeader(title = "Job", subtitle = null, onBack = onBack, actions = { StatusBadge(null) })
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (error != null) ErrorState(error) else LoadingState("Loading job…")
            }
        }
        return
    }

    // Recomputed only when the job or the live snapshot changes, not on every recomposition.
    val m = remember(job, liveMeta) { job.merged(liveMeta) }
    // Runs when a job first appears and again whenever its id changes. Refreshes of the same job
    // keep the current tab and comparison.
    LaunchedEffect(job.id) {
        // new job → reset the comparison target (the selectable list is recomputed below from merged)
        comparing = null
        tab = JobTab.Overview
    }

    val status = m.str("status")
    // Only these two statuses count as running, so a null or unknown status is treated as not
    // running by the Metrics and Checkpoints tabs.
    val isRunning = status == "running" || status == "starting"

    // Other same-named runs to offer in the comparison picker.
    val jobName = m.str("ml/name")
    // Builds (id, name) pairs for clusters that are not terminal by isMlTerminal and are not this
    // job. A cluster matches if its ml tool name equals jobName, or if its experiment.name meta
    // equals jobName. The ml check also needs a non-null jobName. For example, jobName "resnet"
    // with non-terminal clusters b (ml name "resnet") and a (experiment.name "resnet") gives [(a,
    // …), (b, …)], sorted by id.
    val others = remember(clusters, jobName) {
        clusters.asSequence()
            .filter { c -> !isMlTerminal(c.status) }
            .mapNotNull { c ->
                val meta = c.data.metaOrNull()
                val mlTool = meta?.get("ml").objectOrNull()
                val cMl = jobName != null && mlTool?.get("name").stringOrNull() == jobName
                val cAddon = meta?.get("experiment.name").stringOrNull() == jobName
                if (c.id != job.id && (cMl || cAddon)) c.id to c.name else null
            }
            .toList()
            .sortedBy { it.first }
    }

    Column(modifier.fillMaxSize()) {
        PageHeader(
            title = job.name,
            subtitle = "$status · ${jobType(m)}",
            onBack = onBack,
            actions = { StatusBadge(status) },
        )

        // body
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(AiSpacing.md),
        ) {
            // Cancel here only opens the stop dialog. onCancel is called later, from the dialog,
            // with the chosen mode.
            JobActionsRow(
                job = job,
                status = status,
                isAdmin = isAdmin,
                onCancel = { showCancel = true },
                onResume = onResume,
                onDelete = onDelete,
            )

            Spacer(Modifier.height(AiSpacing.sm))
            TabsRow(tabs = tabs, selected = tab, onSelect = { tab = it })
            Spacer(Modifier.height(AiSpacing.sm))

            // Only the selected tab is composed, so switching tabs disposes the state and effects
            // held inside the previous one.
            when (tab) {
                JobTab.Overview -> OverviewTab(job, m, others, comparing) { comparing = it }
                JobTab.Metrics -> MetricsTab(ws, job.id, isRunning, liveMeta, comparing, api)
                JobTab.Events -> EventsTab(ws, job.id)
                JobTab.Logs -> LogsTab(ws, job.id)
                JobTab.Checkpoints -> CheckpointsTab(m, job.id, isRunning, isAdmin)
                JobTab.Results -> ResultsTab(job, m, api)
            }
        }
    }

    // Confirming hides the dialog before forwarding the chosen mode. Dismissing never calls
    // onCancel.
    if (showCancel) {
        CancelDialog(
            onDismiss = { showCancel = false },
            onConfirm = { mode ->
                showCancel = false
                onCancel(mode)
            },
        )
    }
}

/**
 * Every tab uses the same card style; the selected one differs only by its bold text. The caller
 * owns the selection and updates it through onSelect.
 */
@Composable
private fun TabsRow(tabs: List<JobTab>, selected: JobTab, onSelect: (JobTab) -> Unit) {
    val type = AiTheme.type
    LazyRow(horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        items(tabs) { t ->
            val active = t == selected
            Box(
                modifier = Modifier
                    .aiCard(role = CtaRole.SECONDARY)
                    .clickable { onSelect(t) }
                    .padding(horizontal = AiSpacing.md, vertical = AiSpacing.xs),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    t.name,
                    style = if (active) type.bodyStrong else type.body,
                )
            }
        }
    }
}

/** Cancel (opens the stop dialog) / Resume / Delete (admin). Disabled by status. */
@Composable
private fun JobActionsRow(
    job: TrainingJob,
    status: String?,
    isAdmin: Boolean,
    onCancel: () -> Unit,
    onResume: () -> Unit,
    onDelete: () -> Unit,
) {
    // These statuses mean the run is finished or already stopping. Cancel is shown for any other
    // status, including null or an unrecognised value.
    val winding = status == "completed" || status == "canceling" || status == "canceled" ||
        status == "preempted" || status == "failed"
    // A subset of the winding statuses. For example, "failed" shows Resume and, for admins,
    // Delete. "completed" shows only Delete, and "running" shows only Cancel.
    val canResume = status == "canceled" || status == "preempted" || status == "failed"

    Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        if (!winding) {
            // Disabled while job.canceling is set, so a second stop request can't be made while
            // one is pending; the label says so.
            Button(
                onClick = onCancel,
                enabled = !job.canceling,
                contentPadding = androidx.compose.foundation.layout.PaddingValues(
                    horizontal = AiSpacing.md,
                    vertical = AiSpacing.xs,
                ),
            ) {
                Text(
                    if (job.canceling) "Cancel requested…" else "Cancel",
                    color = Color.White,
                    style = AiTheme.type.caption,
                )
            }
        }
        if (canResume) {
            Button(
                onClick = onResume,
                contentPadding = androidx.compose.foundation.layout.PaddingValues(
                    horizontal = AiSpacing.md,
                    vertical = AiSpacing.xs,
                ),
            ) {
                Text("Resume", color = Color.White, style = AiTheme.type.caption)
            }
        }
        if (isAdmin && winding) {
            // Local state that exists only while this admin branch is composed; it drives the
            // label below and the confirm dialog.
            var confirmDelete by remember { mutableStateOf(false) }
            Button(
                onClick = { confirmDelete = true },
                contentPadding = androidx.compose.foundation.layout.PaddingValues(
                    horizontal = AiSpacing.md,
                    vertical = AiSpacing.xs,
                ),
            ) {
                Text(if (confirmDelete) "Tap to confirm" else "Delete", color = Color.White, style = AiTheme.type.caption)
            }
            if (confirmDelete) {
                // Delete goes through this dialog. Confirming closes it and then calls onDelete;
                // dismissing or Cancel only closes it.
                AlertDialog(
                    onDismissRequest = { confirmDelete = false },
                    title = { Text("Delete this run?") },
                    text = { Text("Remove the tracking record for “${job.name}”? Its exit report is kept.") },
                    confirmButton = {
                        TextButton(onClick = { confirmDelete = false; onDelete() }) {
                            Text("Delete", color = AiTheme.colors.danger)
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { confirmDelete = false }) { Text("Cancel") }
                    },
                )
            }
        }
    }
}

@Composable
fun CancelDialog(onDismiss: () -> Unit, onConfirm: (StopMode) -> Unit) {
    // Starts at CHECKPOINT each time the dialog enters composition, because the caller removes it
    // when it is dismissed or confirmed.
    var mode by remember { mutableStateOf(StopMode.CHECKPOINT) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Cancel job") },
        text = {
            Column {
                // Each row is selected when mode matches its StopMode. The tags give UI tests a
                // stable handle for each option.
                CancelChoice("Stop at next checkpoint (recommended)", "Waits for the next save, then stops gracefully.", mode == StopMode.CHECKPOINT, "modeCheckpoint") { mode = StopMode.CHECKPOINT }
                CancelChoice("Stop immediately", "Halts now. Resume restarts from this run's last checkpoint.", mode == StopMode.IMMEDIATE, "modeImmediate") { mode = StopMode.IMMEDIATE }
                CancelChoice("Discard run", "Stops now and does not save reliability metrics.", mode == StopMode.DISCARD, "modeDiscard") { mode = StopMode.DISCARD }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(mode) }) { Text("Confirm cancel") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Keep running") } },
    )
}

@Composable
private fun CancelChoice(title: String, detail: String, selected: Boolean, tag: String, onSelect: () -> Unit) {
    val type = AiTheme.type
    val colors = AiTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag)
            .selectable(
                selected = selected,
                onClick = onSelect,
                role = Role.RadioButton,
            ),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onClick leaves click handling to the row's selectable modifier, so a tap is
        // handled once.
        RadioButton(selected = selected, onClick = null)
        Column {
            Text(title, style = type.bodyStrong, color = colors.textPrimary)
            Text(detail, style = type.caption, color = colors.textSecondary)
        }
    }
}

// Tab content

@Composable
private fun OverviewTab(
    job: TrainingJob,
    m: JsonObject,
    others: List<Pair<String, String>>,
    compareAgainst: String?,
    onPickCompare: (String?) -> Unit,
) {
    val date = LocalDateTimeFormat.current
    val type = AiTheme.type
    val colors = AiTheme.colors

    // Every value here is read from the merged object, so live stream updates show up without a
    // new fetch.
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        // Hero KPIs
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            val status = m.str("status")
            StatTile(
                Modifier.weight(1f),
                "Status",
                status ?: "—",
            )
            StatTile(
                Modifier.weight(1f),
                "Framework",
                m.str("ml/framework") ?: "—",
                mono = true,
            )
        }

        // Identity
        Section("Run identity") {
            KvRow("Fingerprint", m.str("ml/fingerprint"), mono = true)
            KvRow("Config hash", m.str("ml/config.hash"), mono = true)
            KvRow("Code ref", m.str("ml/code_ref"), mono = true)
            KvRow("Repro status", m.str("ml/reproducibility_status"), mono = false)
            // A missing GPU count passes null to KvRow rather than a number.
            KvRow("GPUs", m.long("ml/gpus")?.toString(), mono = true)
            KvRow("Started", date.format(m.str("ml/started_at")))
            KvRow("Finished", date.format(m.str("ml/finished_at")))
        }

        // Compare (deps)
        Section("Compare with another run") {
            // With no matching runs, the picker is replaced by a message, so no comparison can be
            // chosen.
            if (others.isEmpty()) {
                Text(
                    "No other active runs with this name to compare.",
                    style = type.caption,
                    color = colors.textSecondary,
                )
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                    // The "none" chip clears the comparison by reporting null.
                    CompareChip("none", compareAgainst == null) { onPickCompare(null) }
                    // Chips show run names but report ids. A chip is active when its id equals
                    // compareAgainst.
                    others.forEach { (id, name) ->
                        CompareChip(name, compareAgainst == id) { onPickCompare(id) }
                    }
                }
            }
        }

        // Lineage. Absent fields render "—".
        Section("Lineage") {
            KvRow("Warmstart", m.str("ml/warmstart_from"), mono = true)
            KvRow("Preempted", date.format(m.str("ml/preempted_at")))
            KvRow("Resume from", m.str("ml/last_checkpoint_path"), mono = true)
            KvRow("Resume step", m.long("ml/last_checkpoint_step")?.toString())
        }
    }
}

@Composable
private fun ResultsTab(job: TrainingJob, m: JsonObject, api: ApiClient) {
    val date = LocalDateTimeFormat.current
    val ctx = LocalPlatformContext.current
    val type = AiTheme.type
    val colors = AiTheme.colors

    // Each tile falls back to "—" when its key is absent. Exit code and duration are shown as raw
    // numbers.
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        // exit report tiles (terminal)
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            StatTile(Modifier.weight(1f), "Outcome", m.str("ml/outcome") ?: "—")
            StatTile(Modifier.weight(1f), "Exit code", m.long("ml/exit_code")?.toString() ?: "—", mono = true)
            StatTile(Modifier.weight(1f), "Duration", m.long("ml/duration_sec")?.toString() ?: "—", mono = true)
        }

        val failureTail = m.str("ml/failure_tail")
        // The failure section appears only when the merged object has a failure tail.
        if (failureTail != null) {
            Section("Failure tail") {
                Text(failureTail, style = type.mono, color = colors.textPrimary)
            }
        }

        // Artifacts: declared URIs/names + platform log/event archive. Downloads only on tap.
        val uris = m.obj("ml/artifact_uris")
        val names = m.strArray("ml/artifacts")
        // True when either the stdout or the events object name is present and non-empty.
        val hasPlatform = !m.str("ml/stdout_object_name").isNullOrEmpty() || !m.str("ml/events_object_name").isNullOrEmpty()
        Section("Artifacts (output-only)") {
            // The empty message is shown only when there is no uri map, no names and no platform
            // archive.
            if (uris == null && names.isEmpty() && !hasPlatform) {
                Text("No artifacts reported.", style = type.caption, color = colors.textSecondary)
            } else {
                var notice by remember { mutableStateOf<String?>(null) }
                // Each declared URI gets a row, and a value that isn't a string shows "—".
                uris?.entries?.forEach { (key, value) ->
                    KvRow(key, value.stringOrNull() ?: "—", mono = true)
                }
                // Names already listed with a URI are skipped, so each artifact appears once. For
                // example, uris {model: …} and names [model, tokenizer] give a model row with its
                // URI and a tokenizer row with "—".
                names.forEach { key ->
                    if (uris == null || !uris.containsKey(key)) {
                        KvRow(key, "—", mono = true)
                    }
                }
                Text("∥", style = type.mono, color = colors.border)
                Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                    // The download runs in a new IO coroutine, so the click handler returns at
                    // once. The notice is set only through saveArtifact's onDone.
                    TextButton(onClick = {
                        CoroutineScope(Dispatchers.IO).launch {
                            saveArtifact(ctx, job.id, "stdout") { bytes ->
                                notice = "Saved stdout archive ${restoredName(bytes)}"
                            }
                        }
                    }) { Text("Download stdout archive") }
                    TextButton(onClick = {
                        CoroutineScope(Dispatchers.IO).launch {
                            saveArtifact(ctx, job.id, "events") { bytes ->
                                notice = "Saved events archive ${restoredName(bytes)}"
                            }
                        }
                    }) { Text("Download events archive") }
                }
                notice?.let { Text(it, style = type.caption, color = colors.textSecondary) }
            }
        }

        // The finish line appears only when a finish time is present.
        if (m.str("ml/finished_at") != null) {
            Text("Finished ${date.format(m.str("ml/finished_at"))}", style = type.caption, color = colors.textSecondary)
        }
    }
}

/** Describes a saved archive by a fixed name and its size in bytes. */
private fun restoredName(bytes: ByteArray): String = "archive.txt.gz (${bytes.size} bytes)"

// Shared call helpers

private fun saveArtifact(ctx: io.github.vinceglb.filekit.core.PlatformContext, jobId: String, channel: String, onDone: (ByteArray) -> Unit) {
    // Fetches the channel's archive from /v1/training/jobs/{id}/stdout|events and writes it to a
    // file the user picks.
    val path = if (channel == "stdout") "/v1/training/jobs/$jobId/stdout" else "/v1/training/jobs/$jobId/events"
    // Blocks the calling thread until the fetch and save finish; both callers shown run it inside
    // an IO coroutine.
    runBlocking {
        // A null response ends the call without calling onDone, so no notice is shown.
        val bytes = aiHttpGet(path) ?: return@runBlocking
        val ext = "txt.gz"
        // Suggests "<channel>.restored" with a txt.gz extension. A failed or null picker result
        // ends the call without writing.
        val file = FileKit.openFileSaver(
            suggestedName = "$channel.restored",
            extension = ext,
        ).getOrNull() ?: return@runBlocking
        // onDone runs only after write reports success, so the notice describes only a file that
        // was saved.
        if (file.write(bytes)) onDone(bytes)
    }
}
