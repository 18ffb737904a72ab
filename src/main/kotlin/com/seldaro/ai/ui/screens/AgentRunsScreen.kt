/*
 * Lists recorded agent runs newest first, shows one selected run's totals and transcript, and
 * offers a form that sends a headless run to the compute service. AgentRunsScreen owns the list
 * and the selection, and a reload counter keys the effect that fetches the list. AgentRunDetail
 * loads one record by id from the same store, then takes its transcript from the row or from a
 * file. ComputeSubmitPanel keeps its own form state and calls the submitter from a coroutine, then
 * reports the outcome under the button. runStatusTone maps a free-form status string to a pill
 * colour.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.agent.AgentRunStore
import com.seldaro.ai.agent.ComputeAgentSubmitter
import com.seldaro.ai.db.AgentRunRecord
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.KeyValueRow
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import kotlin.time.Instant

/**
 * History of agent runs from [store], newest first, with one run's totals and transcript; and a
 * form that sends a headless run to the compute service through [submitter], once or on a cron.
 */
@Composable
fun AgentRunsScreen(store: AgentRunStore, submitter: ComputeAgentSubmitter, modifier: Modifier = Modifier) {
    // Only a change counter: each Refresh click increments it, which restarts the effect keyed on
    // it below and re-reads the list.
    var reload by remember { mutableStateOf(0) }
    // Null means the first fetch has not finished yet, which is kept apart from an empty list so
    // the two show different text.
    var runs by remember { mutableStateOf<List<AgentRunRecord>?>(null) }
    // Null shows no detail pane; clicking a row sets the id and the pane appears beside the list.
    var selectedId by remember { mutableStateOf<String?>(null) }
    // When the key changes, the running effect is cancelled and a fresh store.list() result
    // replaces the whole list.
    LaunchedEffect(reload) { runs = store.list() }

    Column(modifier.fillMaxSize().padding(AiSpacing.xl), verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        PageHeader(
            title = "Agent Runs",
            subtitle = "History of agent runs: prompt, model, status, tokens and transcript",
            actions = { GhostButton(text = "Refresh", onClick = { reload++ }, size = AiButtonSize.Compact) },
        )
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(AiSpacing.lg)) {
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
                ComputeSubmitPanel(submitter)
                // Copied into a local so the when branches can smart-cast the delegated state from
                // nullable to a list.
                val list = runs
                when {
                    list == null -> Text("Loading runs…", style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
                    list.isEmpty() -> EmptyStateView(
                        title = "No agent runs yet",
                        description = "Runs from the agent chat and headless runs are listed here.",
                    )
                    else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                        // Keying by id keeps each row's identity when a reload reorders or inserts
                        // runs.
                        items(list, key = { it.id }) { run ->
                            AgentRunRow(run, selected = run.id == selectedId, onClick = { selectedId = run.id })
                        }
                    }
                }
            }
            // Both columns take weight 1f, so an open detail pane halves the list's width.
            selectedId?.let { id -> AgentRunDetail(store, id, Modifier.weight(1f).fillMaxHeight()) }
        }
    }
}

@Composable
private fun AgentRunRow(run: AgentRunRecord, selected: Boolean, onClick: () -> Unit) {
    // The whole card is the click target and only sets the selection; the detail pane does the
    // loading.
    PanelCard(Modifier.fillMaxWidth(), onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            // A blank title falls back to the first 60 characters of the prompt, and maxLines
            // keeps it to one line.
            Text(
                run.title.ifBlank { run.prompt.take(60) },
                style = AiTheme.type.bodyStrong,
                color = if (selected) AiTheme.colors.accent else AiTheme.colors.textPrimary,
                modifier = Modifier.weight(1f),
                maxLines = 1,
            )
            // The pill shows the raw status text, and only its tone is normalised.
            StatusPill(run.status, runStatusTone(run.status))
        }
        // startedAt is epoch milliseconds; take(16) keeps the ISO-8601 date plus hours and
        // minutes, dropping seconds, and the 'T' separator becomes a space.
        Text(
            "${run.model} · ${run.source} · ${Instant.fromEpochMilliseconds(run.startedAt).toString().take(16).replace('T', ' ')}",
            style = AiTheme.type.codeSmall,
            color = AiTheme.colors.textTertiary,
        )
    }
}

@Composable
private fun AgentRunDetail(store: AgentRunStore, id: String, modifier: Modifier) {
    // Taken from Koin rather than passed in, and used only to read a transcript stored outside the
    // row.
    val fileSystem = koinInject<FileSystem>()
    // Keyed on id, so picking another run resets this to null at once and the previous run's
    // details never show under the new id.
    var run by remember(id) { mutableStateOf<AgentRunRecord?>(null) }
    var transcript by remember(id) { mutableStateOf<String?>(null) }
    // Keyed on id as well, so a new selection cancels a load still running for the previous one.
    LaunchedEffect(id) {
        val loaded = store.get(id)
        // The record is published before the transcript is resolved; the read below runs only when
        // the row has no transcriptJson, and a failed read leaves null.
        run = loaded
        // A large transcript lives in a file beside the database rather than in the row.
        transcript = loaded?.transcriptJson
            ?: loaded?.transcriptPath?.let { path -> runCatching { fileSystem.readFile(path) }.getOrNull() }
    }
    // Nothing is drawn until the record arrives, and also when store.get returns null for the id.
    val r = run ?: return
    // With no title, the header uses the first 8 characters of the id.
    PanelCard(modifier, title = r.title.ifBlank { "Run ${r.id.take(8)}" }) {
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
            KeyValueRow("Status", r.status)
            KeyValueRow("Model", "${r.model} (${r.providerId})", mono = true)
            KeyValueRow("Tokens in / out", "${r.inputTokens} / ${r.outputTokens}", mono = true)
            // Micro-units are divided by a million as a Double with no fixed decimals, e.g.
            // 1_500_000 shows "$1.5" and 2_500 shows "$0.0025".
            KeyValueRow("Cost", "$" + (r.costMicros / 1_000_000.0).toString(), mono = true)
            KeyValueRow("Edits", r.editCount.toString())
            // Shown only for completed runs; integer division truncates, so 12_999 ms shows "12s".
            r.completedAt?.let { KeyValueRow("Took", "${(it - r.startedAt) / 1000}s") }
            Text("Prompt", style = AiTheme.type.heading, color = AiTheme.colors.textPrimary)
            Text(r.prompt, style = AiTheme.type.body, color = AiTheme.colors.textSecondary)
            Text("Transcript", style = AiTheme.type.heading, color = AiTheme.colors.textPrimary)
            // Null covers both no stored transcript and a transcript file that could not be read.
            Text(transcript ?: "No transcript stored.", style = AiTheme.type.codeSmall, color = AiTheme.colors.textSecondary)
        }
    }
}

// Sends a headless run to the compute service: a job, or a schedule when a cron is given.
@Composable
private fun ComputeSubmitPanel(submitter: ComputeAgentSubmitter) {
    var prompt by remember { mutableStateOf("") }
    var repoUrl by remember { mutableStateOf("") }
    var model by remember { mutableStateOf("") }
    var cron by remember { mutableStateOf("") }
    // Set for the whole submission; it disables the button and drives its loading indicator.
    var busy by remember { mutableStateOf(false) }
    // Stays null until the first submission, after which each attempt overwrites the previous
    // message.
    var outcome by remember { mutableStateOf<String?>(null) }
    // Tied to this composable, so leaving the screen cancels a submission that is still in flight.
    val scope = rememberCoroutineScope()
    PanelCard(Modifier.fillMaxWidth(), title = "Run in the cloud") {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
            OutlinedTextField(prompt, { prompt = it }, Modifier.fillMaxWidth(), label = { Text("Prompt") })
            Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                OutlinedTextField(repoUrl, { repoUrl = it }, Modifier.weight(2f), label = { Text("Repository URL") }, singleLine = true)
                OutlinedTextField(model, { model = it }, Modifier.weight(1f), label = { Text("Model") }, singleLine = true)
                OutlinedTextField(cron, { cron = it }, Modifier.weight(1f), label = { Text("Cron (optional)") }, singleLine = true)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                // A blank cron picks a one-off job and a non-blank cron picks a schedule, and the
                // label follows the same test.
                PrimaryButton(
                    text = if (cron.isBlank()) "Submit run" else "Create schedule",
                    enabled = prompt.isNotBlank() && repoUrl.isNotBlank() && model.isNotBlank() && !busy,
                    loading = busy,
                    size = AiButtonSize.Compact,
                    onClick = {
                        busy = true
                        scope.launch {
                            // Any exception from either call collapses to null, so failures and
                            // rejections end in the same message.
                            val submission = runCatching {
                                if (cron.isBlank()) submitter.submitJob(prompt, repoUrl, model)
                                else submitter.createSchedule(prompt, repoUrl, model, cron)
                            }.getOrNull()
                            // The result's kind and id go straight into the message.
                            outcome = submission?.let { "${it.kind} ${it.id} created." }
                                ?: "The compute service did not accept the run."
                            // Reset on both success and failure, so the form is usable again
                            // either way.
                            busy = false
                        }
                    },
                )
                outcome?.let { Text(it, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary) }
            }
        }
    }
}

/**
 * Matching is on the lowercased text, so "FAILED" and "failed" both give Danger, and any status
 * not listed is Neutral.
 */
private fun runStatusTone(status: String): AiStatus = when (status.lowercase()) {
    "completed", "succeeded", "success" -> AiStatus.Success
    "failed", "error", "cancelled" -> AiStatus.Danger
    "running", "started" -> AiStatus.Info
    else -> AiStatus.Neutral
}
