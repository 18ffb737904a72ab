/*
 * Builds the dashboard's page header: a title, a row of status pills for server health and folder
 * indexing, and an error banner when the MCP server failed. DashPageHeader picks at most one
 * secondary pill next to the ServerHealthPill, which maps each ServerState to a labelled pill.
 * AutoReindexPill holds its own clock value, refreshed by a repeating effect, and passes the time
 * since the last run to relativeTime for a short "ago" label.
 */
package com.seldaro.ai.ui.screens.dashboard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.seldaro.ai.platform.ServerHealthSnapshot
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.StatusPill

@Composable
fun DashPageHeader(
    serverHealth: ServerHealthSnapshot,
    onRetryServers: (() -> Unit)? = null,
    autoReindexEnabled: Boolean = false,
    autoReindexLastRunAt: Long? = null,
    autoReindexPending: Int = 0,
    indexedProjectCount: Int = 0,
    /** Startup folder catch-up still walking files — show progress instead of ticking "Synced …". */
    startupCatchUpRunning: Boolean = false,
    startupCatchUpFilesTotal: Int = 0,
    startupCatchUpFilesProcessed: Int = 0
) {
    Column {
        // Branches are checked top-down, so catch-up wins over auto-reindex, and both need at
        // least one indexed project. For example, catch-up at 3 of 10 files with auto-reindex on
        // shows "Catching up 3/10 files…". Null leaves only the health pill. The outer braces are
        // the branch body; the inner braces are the composable lambda it yields.
        val secondary: (@Composable () -> Unit)? = when {
                startupCatchUpRunning && indexedProjectCount > 0 ->
                    {
                        {
                            StatusPill(
                                label = "Catching up ${startupCatchUpFilesProcessed}/${startupCatchUpFilesTotal} files…",
                                status = AiStatus.Info,
                                pulse = true
                            )
                        }
                    }
                autoReindexEnabled && indexedProjectCount > 0 ->
                    {
                        {
                            AutoReindexPill(
                                projectCount = indexedProjectCount,
                                lastRunAt = autoReindexLastRunAt,
                                pending = autoReindexPending
                            )
                        }
                    }
                else -> null
            }
        PageHeader(
            title = "Dashboard",
            subtitle = "Your code intelligence workspace",
            actions = {
                ServerHealthPill(
                    state = serverHealth.mcpServer
                )
                secondary?.invoke()
            },
        )
        // When the MCP server didn't start, show a banner with the
        // upstream error plus a Retry affordance.
        if (serverHealth.mcpServer == com.seldaro.ai.platform.ServerState.Failed) {
            // Falls back to a fixed message when no error text was captured; onRetry stays null
            // when no callback was passed.
            ErrorBanner(
                message = serverHealth.mcpErrorMessage
                    ?: "Server failed to start (no error message captured)",
                onRetry = onRetryServers,
            )
        }
    }
}

@Composable
fun ServerHealthPill(state: com.seldaro.ai.platform.ServerState) {
    // Only the Running and Starting states pulse.
    when (state) {
        com.seldaro.ai.platform.ServerState.Running ->
            StatusPill(label = "MCP Server Running", status = AiStatus.Success, pulse = true)
        com.seldaro.ai.platform.ServerState.Starting ->
            StatusPill(label = "MCP Server Starting…", status = AiStatus.Warning, pulse = true)
        com.seldaro.ai.platform.ServerState.Failed ->
            StatusPill(label = "MCP Server Failed", status = AiStatus.Danger)
        com.seldaro.ai.platform.ServerState.Unavailable ->
            StatusPill(label = "MCP Server (local desktop only)", status = AiStatus.Neutral)
    }
}

/**
 * relativeTime reads this map with getValue, which throws on a missing key, so all four keys it
 * uses must stay present.
 */
private val L10n_RelativeTime = mapOf(
    "seconds" to "s ago", "minutes" to "m ago", "hours" to "h ago", "days" to "d ago"
)

@Composable
fun AutoReindexPill(projectCount: Int, lastRunAt: Long?, pending: Int) {
    // Re-render every 15s so "Synced 2m ago" stays accurate.
    var now by remember { mutableStateOf(kotlin.time.Clock.System.now().toEpochMilliseconds()) }
    // Keyed on lastRunAt and pending, so the loop restarts and refreshes now at once when either
    // changes. It ends when the pill leaves composition and the effect is cancelled.
    androidx.compose.runtime.LaunchedEffect(lastRunAt, pending) {
        while (true) {
            now = kotlin.time.Clock.System.now().toEpochMilliseconds()
            kotlinx.coroutines.delay(15_000)
        }
    }
    val label = when {
        // Pending files take precedence over the last-run time, e.g. pending 1 gives "Syncing 1
        // file…"; the pill pulses only in this case.
        pending > 0 -> "Syncing $pending " + (if (pending == 1) "file" else "files") + "…"
        lastRunAt == null -> "Watching $projectCount " + (if (projectCount == 1) "project" else "projects")
        else -> {
            // deltaMs goes negative if lastRunAt is later than the clock reading; relativeTime
            // clamps that to "0s ago".
            val deltaMs = now - lastRunAt
            "Synced ${relativeTime(deltaMs)} · $projectCount " +
                (if (projectCount == 1) "project" else "projects")
        }
    }
    StatusPill(label = label, status = com.seldaro.ai.ui.components.AiStatus.Info, pulse = pending > 0)
}

// Formats a non-negative elapsed time as the largest whole unit with an "ago" suffix.
fun relativeTime(deltaMs: Long): String {
    // Integer division truncates to whole units, e.g. 125_000 ms gives s = 125, which becomes "2m
    // ago", and exactly 86_400 s becomes "1d ago".
    val s = (deltaMs / 1000).coerceAtLeast(0)
    return when {
        s < 60 -> "${s}" + L10n_RelativeTime.getValue("seconds")
        s < 3600 -> "${s / 60}${L10n_RelativeTime.getValue("minutes")}"
        s < 86_400 -> "${s / 3600}${L10n_RelativeTime.getValue("hours")}"
        else -> "${s / 86_400}${L10n_RelativeTime.getValue("days")}"
    }
}
