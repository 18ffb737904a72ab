/*
 * Provides a paged, read-only view of the index tables held by AppDataRepository. A LaunchedEffect
 * keyed on the selected table, the page and a reload counter fetches the row count and one page of
 * rows. The text filter then narrows only that loaded page in memory, without another repository
 * call. Table chips return to the first page, the arrow buttons step through pages up to the last
 * count, and Refresh or the error banner's retry bump the counter to rerun the same read. Columns
 * come from the keys of the first visible row.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlin.coroutines.cancellation.CancellationException

/** One browsable table of the index: its label, a page reader and its row count. */
private class BrowsedTable(
    val label: String,
    val browse: suspend AppDataRepository.(Long, Long) -> List<Map<String, String>>,
    val count: suspend AppDataRepository.() -> Long,
)

/**
 * The order here sets the chip order, and the first entry is the table shown on entry. Each lambda
 * runs with the repository as its receiver, so table.count(repository) calls that repository's
 * count method.
 */
private val browsedTables = listOf(
    BrowsedTable("Imports", { l, o -> browseImports(l, o) }, { countImports() }),
    BrowsedTable("File dependencies", { l, o -> browseFileDependencies(l, o) }, { countFileDependencies() }),
    BrowsedTable("Cross references", { l, o -> browseCrossReferences(l, o) }, { countCrossReferences() }),
    BrowsedTable("Type relations", { l, o -> browseTypeRelations(l, o) }, { countTypeRelations() }),
    BrowsedTable("Call edges", { l, o -> browseCallEdges(l, o) }, { countCallEdges() }),
    BrowsedTable("File metrics", { l, o -> browseFileMetrics(l, o) }, { countFileMetrics() }),
)

/**
 * This is the number of rows per page; page n reads from offset n × 50, so page 2 covers rows 100
 * to 149.
 */
private const val PAGE_SIZE = 50L

/** Reads the index tables page by page; the filter narrows the rows of the page shown. */
@Composable
fun DatabaseBrowserScreen(repository: AppDataRepository, modifier: Modifier = Modifier) {
    var table by remember { mutableStateOf(browsedTables.first()) }
    var page by remember { mutableStateOf(0L) }
    var filter by remember { mutableStateOf("") }
    // Only changes to this value matter: incrementing it re-keys the effect, so the same table and
    // page are read again.
    var reload by remember { mutableStateOf(0) }
    var rows by remember { mutableStateOf<List<Map<String, String>>>(emptyList()) }
    var total by remember { mutableStateOf(0L) }
    var error by remember { mutableStateOf<String?>(null) }
    // filter is not a key, so typing narrows the rows without reading the repository again;
    // changing any key cancels a read that is still in progress.
    LaunchedEffect(table, page, reload) {
        try {
            error = null
            // The count runs first; if it throws, rows keep the previous page's values while the
            // error banner shows.
            total = table.count(repository)
            rows = table.browse(repository, PAGE_SIZE, page * PAGE_SIZE)
        } catch (e: CancellationException) {
            // Rethrown so that a read cancelled by a key change ends quietly instead of showing an
            // error.
            throw e
        } catch (e: Exception) {
            Logger.e("DatabaseBrowser", "Failed to read ${table.label}", e)
            error = e.message ?: "Failed to read ${table.label}"
        }
    }
    // A row is kept when any of its cells contains the filter text, ignoring case; rows on other
    // pages are never searched.
    val shown = if (filter.isBlank()) rows else rows.filter { row -> row.values.any { it.contains(filter, ignoreCase = true) } }
    // lastPage is zero-based: a total of 120 gives 119 / 50 = 2, shown as 1 / 3, and a total of 0
    // still shows 1 / 1.
    val lastPage = if (total == 0L) 0L else (total - 1) / PAGE_SIZE

    Column(modifier.fillMaxSize().padding(AiSpacing.xl), verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        PageHeader(title = "Database", subtitle = "${table.label}: $total rows")
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
            // Selecting a table also sets page back to 0, so the read for the new table starts
            // from its first page.
            browsedTables.forEach { t ->
                FilterChip(selected = t == table, onClick = { table = t; page = 0 }, label = { Text(t.label) })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = filter,
                onValueChange = { filter = it },
                placeholder = { Text("Filter rows...") },
                singleLine = true,
                modifier = Modifier.weight(1f),
                trailingIcon = {
                    if (filter.isNotEmpty()) {
                        IconButton(onClick = { filter = "" }) {
                            Icon(Icons.Default.Cancel, contentDescription = "Clear", modifier = Modifier.size(18.dp))
                        }
                    }
                },
            )
            IconButton(onClick = { reload++ }) {
                Icon(Icons.Default.Refresh, contentDescription = "Refresh", modifier = Modifier.size(18.dp))
            }
            IconButton(onClick = { page-- }, enabled = page > 0) {
                Icon(Icons.Default.ChevronLeft, contentDescription = "Previous")
            }
            Text("${page + 1} / ${lastPage + 1}", style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
            IconButton(onClick = { page++ }, enabled = page < lastPage) {
                Icon(Icons.Default.ChevronRight, contentDescription = "Next")
            }
        }
        error?.let { ErrorBanner(it, onRetry = { reload++ }) }
        // Columns come from the first visible row only. A row lacking one of those keys shows an
        // empty cell, and when no rows are shown no header appears.
        val columns = shown.firstOrNull()?.keys?.toList().orEmpty()
        val hScroll = rememberScrollState()
        // The header and the rows share this one horizontal scroll, so they move together.
        Column(Modifier.fillMaxWidth().weight(1f).horizontalScroll(hScroll)) {
            Row {
                // Every header and cell has the same fixed 200.dp width, which keeps each header
                // over its cells.
                columns.forEach { Text(it, style = AiTheme.type.overline, color = AiTheme.colors.textTertiary, modifier = Modifier.width(200.dp).padding(AiSpacing.xs)) }
            }
            HorizontalDivider(color = AiTheme.colors.borderSubtle)
            LazyColumn {
                items(shown) { row ->
                    Row {
                        columns.forEach { c ->
                            Text(
                                row[c].orEmpty(),
                                style = AiTheme.type.codeSmall,
                                color = AiTheme.colors.textPrimary,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.width(200.dp).padding(AiSpacing.xs),
                            )
                        }
                    }
                }
            }
        }
    }
}
