/*
 * Reads log entries from BufferSink on demand and shows them in reverse order, with a row of level
 * filter chips and Refresh and Clear actions. The list is not live: level and tick are the only
 * keys of the remembered entries. New log lines therefore appear only after a filter change or a
 * Refresh.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.platform.BufferSink
import com.seldaro.ai.platform.LogLevel
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/** The app's log: the entries the in-memory log sink holds, newest first, filtered by level. */
@Composable
fun LogsScreen(buffer: BufferSink, modifier: Modifier = Modifier) {
    var level by remember { mutableStateOf<LogLevel?>(null) }
    var tick by remember { mutableStateOf(0) }
    // The !! is reached only when level is non-null. It is needed because level is a delegated
    // var, which Kotlin cannot smart-cast.
    val entries = remember(level, tick) {
        (if (level == null) buffer.entries else buffer.getLevelEntries(level!!)).asReversed()
    }
    Column(modifier.fillMaxSize().padding(AiSpacing.xl), verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        // The subtitle counts the filtered list, so the number changes with the selected chip.
        PageHeader(title = "Logs", subtitle = "${entries.size} entries", actions = {
            GhostButton("Refresh", onClick = { tick++ })
            GhostButton("Clear", onClick = { buffer.clear(); tick++ })
        })
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
            FilterChip(selected = level == null, onClick = { level = null }, label = { Text("All") })
            // There is one chip per LogLevel entry, in declaration order. Tapping the selected
            // chip again keeps it selected; only All clears the filter.
            LogLevel.entries.forEach { l ->
                FilterChip(selected = level == l, onClick = { level = l }, label = { Text(l.name) })
            }
        }
        if (entries.isEmpty()) {
            EmptyStateView(title = "No log entries", description = "Entries appear here as the app logs them.")
        } else {
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                items(entries) { entry ->
                    val color = when (entry.level) {
                        LogLevel.ERROR -> AiTheme.colors.danger.fg
                        LogLevel.WARN -> AiTheme.colors.warning.fg
                        else -> AiTheme.colors.textSecondary
                    }
                    Text(entry.formatted(), style = AiTheme.type.codeSmall, color = color, modifier = Modifier.padding(vertical = 2.dp))
                }
            }
        }
    }
}
