/*
 * Lists knowledge-graph entities from AppDataRepository and reloads whenever the search text
 * changes. One row at a time can expand to show its summary and payload. A blank query lists
 * entities and any other text searches them, both capped at ENTITY_LIMIT. The query, loaded list,
 * error and expanded id all live in remembered state here. Rows share one timestamp per
 * recomposition and show each entity's age from it.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.db.KgEntity
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.SearchBar
import com.seldaro.ai.ui.components.TintedPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlin.coroutines.cancellation.CancellationException

/**
 * Upper bound passed to both listEntities and searchEntities.
 */
private const val ENTITY_LIMIT = 200

/** The team's knowledge-graph entities, local and synced; a row expands to its summary and payload. */
@Composable
fun TeamKnowledgeScreen(repository: AppDataRepository, modifier: Modifier = Modifier) {
    var query by remember { mutableStateOf("") }
    var entities by remember { mutableStateOf<List<KgEntity>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var expandedId by remember { mutableStateOf<Long?>(null) }
    // Keyed on query, so each keystroke cancels the running load and starts a new one, and only
    // the latest query's result lands.
    LaunchedEffect(query) {
        try {
            entities = if (query.isBlank()) repository.listEntities(null, ENTITY_LIMIT) else repository.searchEntities(query, ENTITY_LIMIT)
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.e("TeamKnowledge", "Failed to load entities", e)
            error = e.message ?: "Failed to load entities"
        }
    }
    // Read once per recomposition and shared by every row, so the ages shown do not advance on
    // their own.
    val now = System.currentTimeMillis()
    Column(modifier.fillMaxSize().padding(AiSpacing.xl), verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        PageHeader(title = "Team Knowledge", subtitle = "${entities.size} entities")
        SearchBar(query = query, onQueryChange = { query = it }, placeholder = "Search entities")
        error?.let { ErrorBanner(it) }
        if (entities.isEmpty()) {
            EmptyStateView(
                title = "No knowledge yet",
                description = "Entities the agents and your team record appear here.",
                icon = Icons.Default.Groups,
            )
        } else {
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                // Keyed by entity id so rows keep their identity when a new search reorders the
                // list. Tapping the open row sets expandedId back to null, so at most one row is
                // open.
                items(entities, key = { it.id }) { entity ->
                    KnowledgeEntityRow(
                        entity = entity,
                        now = now,
                        expanded = expandedId == entity.id,
                        onToggle = { expandedId = if (expandedId == entity.id) null else entity.id },
                    )
                    HorizontalDivider(color = AiTheme.colors.borderSubtle)
                }
            }
        }
    }
}

@Composable
private fun KnowledgeEntityRow(entity: KgEntity, now: Long, expanded: Boolean, onToggle: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(vertical = AiSpacing.sm)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            TintedPill(text = entity.kind, color = AiTheme.colors.accent)
            Text(entity.name, style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary, modifier = Modifier.weight(1f))
            // Entities whose origin is local get no pill; any other origin value is shown as it
            // is.
            if (entity.origin != "local") TintedPill(text = entity.origin, color = AiTheme.colors.info.fg)
            Text(ago(now - entity.updatedAt), style = AiTheme.type.caption, color = AiTheme.colors.textTertiary)
        }
        if (expanded) {
            entity.summary?.let { Text(it, style = AiTheme.type.body, color = AiTheme.colors.textSecondary, modifier = Modifier.padding(top = AiSpacing.xs)) }
            entity.payload?.let { Text(it, style = AiTheme.type.codeSmall, color = AiTheme.colors.textSecondary, modifier = Modifier.padding(top = AiSpacing.xs)) }
        }
    }
}

/**
 * Buckets the gap by whole minutes using integer division. 90,000 ms is 1 minute, giving 1m ago.
 * 5,400,000 ms is 90 minutes, giving 1h ago. 90,000,000 ms is 1,500 minutes, giving 1d ago.
 * Anything under a minute, including a negative gap, reads just now.
 */
private fun ago(millis: Long): String {
    val minutes = millis / 60_000
    return when {
        minutes < 1 -> "just now"
        minutes < 60 -> "${minutes}m ago"
        minutes < 24 * 60 -> "${minutes / 60}h ago"
        else -> "${minutes / (24 * 60)}d ago"
    }
}
