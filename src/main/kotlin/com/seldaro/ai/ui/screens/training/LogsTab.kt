/*
 * Shows the tail of a job's log as a filterable code block, with buttons to copy the shown lines
 * and, for a local host, to open the log file. logLevelOf classes each line by keywords. LogsTab
 * keeps the chosen filter in saveable state and classifies the lines again on every recomposition,
 * so the filter also applies to each new tail from the snapshot. The path separator is a backslash
 * only when the training root has backslashes and no forward slash. For example, a root of
 * C:\jobs\ with job id a and attempt 2 gives C:\jobs\runs\a\attempts\2\stderr.log.
 */
package com.seldaro.ai.ui.screens.training

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import com.seldaro.ai.platform.rememberClipboardCopy
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.ui.components.CodeBlock
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.viewmodel.JobsUiState
import com.seldaro.ai.viewmodel.TrainingHost

/**
 * The match is a plain substring search, so "error" anywhere in the line counts, even inside a
 * longer word such as "TERRORS".
 */
fun logLevelOf(line: String): LogLevel {
    val upper = line.uppercase()
    // Errors are checked before warnings, so a line containing both "ERROR" and "WARNING" counts
    // as an error. The match ignores case because the line is uppercased first.
    return when {
        "ERROR" in upper || "CUDA OUT OF MEMORY" in upper || "TRACEBACK" in upper -> LogLevel.ERROR
        "WARNING" in upper -> LogLevel.WARNING
        else -> LogLevel.INFO
    }
}

@Composable
internal fun LogsTab(summary: TrainingJobSummary, state: JobsUiState, env: TrainingEnvironment) {
    // rememberSaveable keeps the chosen filter when the composable is recreated; it starts at ALL,
    // so every line shows at first.
    val level = rememberSaveable { mutableStateOf(LogLevel.ALL) }
    val copy = rememberClipboardCopy()
    val uriHandler = LocalUriHandler.current
    // A job with no snapshot yet has an empty tail, which the code block shows as the placeholder
    // text.
    val lines = state.snapshot?.logTail.orEmpty()
    // With ERROR selected, a tail of one INFO, one WARNING and one ERROR line keeps only the last;
    // with WARNING selected it keeps the last two.
    val shown = lines.filter { line ->
        when (level.value) {
            LogLevel.ALL -> true
            LogLevel.ERROR -> logLevelOf(line) == LogLevel.ERROR
            // The warning filter keeps errors too, since only lines classed as INFO are dropped.
            LogLevel.WARNING -> logLevelOf(line) != LogLevel.INFO
            // INFO is not offered in the segmented control, but it still shows every line if
            // selected.
            LogLevel.INFO -> true
        }
    }
    // The host's log file path (the current attempt's stderr.log), only known when the host is local.
    val logFile = state.trainingRoot
        ?.takeIf { state.host is TrainingHost.Local }
        ?.let { root ->
            val sep = if (root.contains('\\') && !root.contains('/')) "\\" else "/"
            // Trailing separators are trimmed so joining never doubles them.
            listOf(root.trimEnd('/', '\\'), "runs", summary.id, "attempts", summary.attempt.toString(), "stderr.log").joinToString(sep)
        }

    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        ) {
            // Copies only the lines that pass the current filter.
            SecondaryButton("Copy all", onClick = { copy(shown.joinToString("\n")) })
            // logFile is null for any host that is not local, so the Open log button only appears
            // for local hosts.
            if (logFile != null) {
                // A failure to open the URI is swallowed, so the click has no effect.
                SecondaryButton("Open log", onClick = { runCatching { uriHandler.openUri(java.io.File(logFile).toURI().toString()) } })
            }
            // Each chip is selected when its value equals the saved level. A click writes the new
            // level, and the recomposition that follows filters the lines again.
            listOf(LogLevel.ALL to "ALL", LogLevel.ERROR to "ERROR", LogLevel.WARNING to "WARNING").forEach { (value, label) ->
                FilterChip(selected = level.value == value, onClick = { level.value = value }, label = { Text(label) })
            }
        }
        // Counts every tail line, not just those left after filtering.
        Caption("The last ${lines.size} lines of stderr.log, redacted on the host (tokens and keys never leave it).")
        // An empty result shows the placeholder, whether the tail is empty or the filter dropped
        // every line.
        CodeBlock(shown.joinToString("\n").ifEmpty { "(no log lines yet)" }, modifier = Modifier.fillMaxWidth())
    }
}
