/*
 * Lays out a Compose screen with three uses: run a chosen tool through the ToolDispatcher and
 * inspect its text output, browse context entries read from a ContextStore under several filters,
 * and show a knowledge graph of stored entities. All UI state lives in remembered mutable values
 * in the composable, and derived lists and counts are cached with remember keyed on the state they
 * read, so changing a filter only re-filters. The run action builds JSON arguments, calls the
 * dispatcher and keeps the prior output so the panels can diff it. Export and copy actions report
 * through a message value that a LaunchedEffect turns into a snackbar.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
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
import com.seldaro.ai.ai.TokenEstimator
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.mcp.ContextStore
import com.seldaro.ai.mcp.ToolDispatcher
import com.seldaro.ai.platform.rememberClipboardCopy
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.SearchBar
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.screens.contextinspector.ScopeFilter
import com.seldaro.ai.ui.screens.contextinspector.ViewMode
import com.seldaro.ai.ui.screens.contextinspector.ConfidenceFilter
import com.seldaro.ai.ui.screens.contextinspector.ContextStatsBar
import com.seldaro.ai.ui.screens.contextinspector.KnowledgeGraphPanel
import com.seldaro.ai.ui.screens.contextinspector.ScopeSegmentedButtons
import com.seldaro.ai.ui.screens.contextinspector.TagFilterSection
import com.seldaro.ai.ui.screens.contextinspector.ToolOutputBottomSheet
import com.seldaro.ai.ui.screens.contextinspector.ToolOutputHeaderRow
import com.seldaro.ai.ui.screens.contextinspector.ToolOutputPanel
import com.seldaro.ai.ui.screens.contextinspector.ToolOutputStatsRow
import com.seldaro.ai.ui.screens.contextinspector.ToolQueryCard
import com.seldaro.ai.ui.screens.contextinspector.ViewModeToggle
import com.seldaro.ai.ui.screens.contextinspector.dayBucket
import com.seldaro.ai.ui.screens.contextinspector.EntryCard
import com.seldaro.ai.ui.screens.contextinspector.TimelineEntryRow
import com.seldaro.ai.ui.screens.contextinspector.confidenceScore
import com.seldaro.ai.ui.theme.AiSpacing
import kotlinx.coroutines.launch
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import com.seldaro.ai.ui.screens.contextinspector.buildToolArguments
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// ── Screen ────────────────────────────────────────────────────────────────────

@Composable
fun ContextInspectorScreen(
    @Suppress("UNUSED") repository: AppDataRepository,
    toolDispatcher: ToolDispatcher,
    contextStore: ContextStore = remember { ContextStore() },
    modifier: Modifier = Modifier,
) {
    // Both the tool run and the export launch here; this scope is cancelled when the screen leaves
    // composition, which also cancels a call still in flight.
    val scope                                                = rememberCoroutineScope()
    // Used by both the Export action and the bottom sheet's copy action; each passes the full text
    // it wants copied.
    val copyToClipboard                                     = rememberClipboardCopy()
    var toolQuery                              by remember { mutableStateOf("") }
    // Starts on get_context, so a run with blank input sends an empty argument object to that
    // tool.
    var selectedTool                           by remember { mutableStateOf("get_context") }
    var toolOutput                             by remember { mutableStateOf("") }
    // Holds the output from before the most recent run and stays null until the first run starts;
    // the diff controls compare it with toolOutput.
    var previousOutput                  by remember { mutableStateOf<String?>(null) }
    var isLoading                                by remember { mutableStateOf(false) }
    var errorMessage                             by remember { mutableStateOf<String?>(null) }
    // Setting a message here is the only way this screen shows a snackbar; the effect below
    // consumes it and resets it to null.
    var exportSnackbar                              by remember { mutableStateOf<String?>(null) }
    var showOutputSheet                               by remember { mutableStateOf(false) }
    var showDiff                                         by remember { mutableStateOf(false) }
    var contentSearch                               by remember { mutableStateOf("") }
    var selectedScope                         by remember { mutableStateOf(ScopeFilter.ALL) }
    var selectedTags                                by remember { mutableStateOf<Set<String>>(emptySet()) }
    var viewMode                               by remember { mutableStateOf(ViewMode.LIST) }
    // 0f is the reset value; an entry passes the filter when its confidenceScore is at least this
    // value.
    var minConfidence                             by remember { mutableStateOf(0f) }

    // Recomputed only when the output text changes, so recomposing for a filter change does not
    // re-estimate tokens.
    val tokenCount = remember(toolOutput) { TokenEstimator.estimate(toolOutput) }
    // Priced at 3.0 per million tokens and truncated, not rounded, to cents: 12,345 tokens give
    // 0.037035, times 100 is 3.7035, toLong gives 3, shown as "$0.03"; 2,000 tokens give 0.006,
    // shown as "< $0.01".
    val costUsd    = remember(tokenCount) {
        // Zero tokens cost 0.0, which is below 0.01 and so also shows "< $0.01".
        val usd = tokenCount * 3.0 / 1_000_000
        if (usd < 0.01) "< \$0.01" else "\$${(usd * 100).toLong() / 100.0}"
    }

    // Session entries come first, then PROJECT and GLOBAL searches with an empty query and a cap
    // of 500 each; distinctBy keeps the first entry per id, so a session copy wins over a later
    // duplicate. Keyed only on contextStore, so the list is read once per store instance and a
    // tool run does not reload it.
    val allEntries = remember(contextStore) {
        (contextStore.getSessionContext() +
            contextStore.searchContext(query = "", scope = "PROJECT", limit = 500) +
            contextStore.searchContext(query = "", scope = "GLOBAL",  limit = 500))
            .distinctBy { it.id }
    }
    // Flattened, deduplicated and sorted alphabetically so the tag chips keep a stable order
    // between recompositions.
    val allTags = remember(allEntries) { allEntries.flatMap { it.tags }.distinct().sorted() }
    // Session statistics are read once per entry list and store; the stats bar below reads values
    // from this map by key.
    val stats   = remember(allEntries, contextStore) { contextStore.getSessionStats() }

    // Filters apply in order: scope, then tags, then text, then confidence. A null scope value
    // means no scope filter. Every selected tag must be on the entry, so selecting "a" and "b"
    // drops an entry tagged only "a". Text matches content or any tag, ignoring case, and blank
    // text matches everything.
    val activeEntries = remember(allEntries, contentSearch, selectedScope, selectedTags, minConfidence) {
        allEntries
            .filter { entry -> selectedScope.value == null || entry.scope == selectedScope.value }
            .filter { entry -> selectedTags.isEmpty() || selectedTags.all { it in entry.tags } }
            .filter { entry ->
                contentSearch.isBlank() ||
                    entry.content.contains(contentSearch, ignoreCase = true) ||
                    entry.tags.any { it.contains(contentSearch, ignoreCase = true) }
            }
            .filter { it.confidenceScore >= minConfidence }
    }
    // Entities with the same name collapse to the first one returned, then sort by name for the
    // graph panel.
    val allEntities = remember(contextStore) {
        contextStore.searchEntities("", limit = 500).distinctBy { it.name }.sortedBy { it.name }
    }

    val snackbar    = remember { SnackbarHostState() }

    // Keyed on the message, so each new non-null message starts a run; showSnackbar suspends until
    // the snackbar is dismissed, and only then is the value cleared so the same text can be shown
    // again later.
    LaunchedEffect(exportSnackbar) {
        exportSnackbar?.let { snackbar.showSnackbar(it); exportSnackbar = null }
    }

    Scaffold(modifier = modifier, snackbarHost = { SnackbarHost(snackbar) }) { pad ->
        LazyColumn(
            modifier              = Modifier.fillMaxSize().padding(pad).padding(horizontal = AiSpacing.xl),
            contentPadding        = PaddingValues(vertical = AiSpacing.xl),
            verticalArrangement   = Arrangement.spacedBy(AiSpacing.lg),
        ) {
            // ── Page header ────────────────────────────────────────────────────────
            item {
                // The Export action copies only the session context, not the PROJECT or GLOBAL
                // entries merged into the list below.
                PageHeader(
                    title = "Context Inspector",
                    subtitle = "Preview AI context, browse stored entries, and inspect the knowledge graph.",
                    actions = {
                        GhostButton(
                            text = "Export",
                            onClick = {
                                scope.launch {
                                    // Any exception while reading, encoding or copying is caught
                                    // and turned into a snackbar message instead of escaping the
                                    // coroutine.
                                    try {
                                        // Read afresh at click time, so the export can include
                                        // entries the cached list on screen does not show.
                                        val entries = contextStore.getSessionContext()
                                        val json = Json { prettyPrint = true }
                                        // Each entry is encoded as its own pretty-printed object
                                        // and joined with ",\n" inside brackets to form a JSON
                                        // array; no entries gives "[]". The entry's category is
                                        // written under the key "type".
                                        val text = entries.joinToString(separator = ",\n", prefix = "[", postfix = "]") { entry ->
                                            json.encodeToString(
                                                ContextEntryDto.serializer(),
                                                ContextEntryDto(
                                                    id = entry.id,
                                                    sessionId = entry.sessionId,
                                                    scope = entry.scope,
                                                    type = entry.category,
                                                    content = entry.content,
                                                    tags = entry.tags,
                                                    confidenceScore = entry.confidenceScore,
                                                    createdAt = entry.createdAt,
                                                    updatedAt = entry.updatedAt,
                                                ),
                                            )
                                        }
                                        copyToClipboard(text)
                                        // The count is the number of session entries encoded, not
                                        // the number visible after filters.
                                        exportSnackbar = "Copied ${entries.size} entries to clipboard"
                                    } catch (e: Exception) {
                                        exportSnackbar = "Export failed: ${e.message}"
                                    }
                                }
                            },
                            leadingIcon = Icons.Default.ContentCopy,
                        )
                    },
                )
            }

            // ── MCP Tool Query ─────────────────────────────────────────────────────
            item {
                // The card owns the query text field, the tool picker and the run button; the
                // state it edits lives in this screen.
                ToolQueryCard(
                    toolQuery         = toolQuery,
                    onToolQueryChange = { toolQuery = it },
                    selectedTool      = selectedTool,
                    onSelectTool      = { selectedTool = it },
                    isLoading     = isLoading,
                    onRun         = {
                        scope.launch {
                            // The loading flag is raised and any old error cleared before the
                            // suspend call, so the banner and spinner switch at once.
                            isLoading    = true
                            errorMessage = null
                            // Captured before the call: after a successful run the diff compares
                            // new output with what was shown before. After a failed run toolOutput
                            // is unchanged and now equals previousOutput, so hasDiff is false.
                            previousOutput = toolOutput
                            try {
                                // Query and session id are sent only when non-blank, so those
                                // tools get no key at all for empty input. The two store tools
                                // always send text, even blank, with scope fixed to PROJECT. Any
                                // other tool gets its arguments from buildToolArguments.
                                val input = when (selectedTool) {
                                    "search_context" -> buildJsonObject {
                                        if (toolQuery.isNotBlank()) put("query", toolQuery)
                                    }
                                    "get_context" -> buildJsonObject {
                                        if (toolQuery.isNotBlank()) put("sessionId", toolQuery)
                                    }
                                    "store_context", "extract_and_store" -> buildJsonObject {
                                        put("text", toolQuery); put("scope", "PROJECT")
                                    }
                                    else -> buildToolArguments(selectedTool, toolQuery)
                                }
                                // The text of each returned content item is joined with newlines
                                // into one string; replacing toolOutput also recomputes the token
                                // count and cost.
                                toolOutput = toolDispatcher.callTool(selectedTool, input).content.joinToString("\n") { it.text }
                            } catch (e: Exception) {
                                // A null exception message falls back to a fixed text so the
                                // banner always has something to show.
                                errorMessage = e.message ?: "Tool call failed"
                            } finally {
                                // Cleared in finally so the loading item disappears after success,
                                // failure or cancellation alike.
                                isLoading = false
                            }
                        }
                    },
                )
            }

            // ── Error / loading ────────────────────────────────────────────────────
            errorMessage?.let { msg ->
                item { ErrorBanner(message = msg, onDismiss = { errorMessage = null }) }
            }
            if (isLoading) {
                // The label reads selectedTool at each recomposition, so it names whatever tool is
                // selected while the call runs.
                item { LoadingState(label = "Running $selectedTool…") }
            }

            // ── Tool Output ────────────────────────────────────────────────────────
            if (toolOutput.isNotEmpty()) {
                // These three items appear only once there is output, so the stats, header and
                // panel always describe non-empty text.
                item {
                    ToolOutputStatsRow(
                        tokenCount = tokenCount,
                        costEstimate = costUsd,
                        charCount  = toolOutput.length,
                    )
                }
                item {
                    // Diff is offered only when there was a prior run and its output differs;
                    // identical consecutive outputs disable it.
                    val hasDiff = previousOutput != null && previousOutput != toolOutput
                    ToolOutputHeaderRow(
                        canDiff      = hasDiff,
                        showDiff     = showDiff,
                        onToggleDiff = { showDiff = !showDiff },
                        onExpand     = { showOutputSheet = true },
                    )
                }
                item {
                    // The panel gets both texts and the showDiff flag and decides how to render
                    // them.
                    ToolOutputPanel(
                        output   = toolOutput,
                        previousOutput = previousOutput,
                        showDiff = showDiff,
                    )
                }
            }

            // The hint is hidden during a run even when there is no output yet, so it never shows
            // alongside the loading item.
            if (toolOutput.isEmpty() && !isLoading) {
                item {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(vertical = AiSpacing.lg),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "Run a tool above to view its output here.",
                            style = AiTheme.type.caption,
                            color = AiTheme.colors.textTertiary,
                        )
                    }
                }
            }

            // ── AI Context overview panel ──────────────────────────────────────────
            item { ContextOverviewCard() }
            item { ContextNotesCard() }

            // ── Stats bar ──────────────────────────────────────────────────────────
            item {
                // The session id is cut to its first 8 characters for display; "—" appears when
                // the map has no sessionId.
                val sid = stats["sessionId"]?.toString()?.take(8) ?: "—"
                // Each count uses the map value only when it is an Int; a missing or differently
                // typed value falls back to the local list size, or to 0 for relations.
                ContextStatsBar(
                    activeEntries = stats["activeEntries"] as? Int ?: activeEntries.size,
                    entities  = stats["totalEntities"]  as? Int ?: allEntities.size,
                    relations = stats["totalRelations"] as? Int ?: 0,
                    sessionId = sid,
                )
            }

            // ── Search bar ─────────────────────────────────────────────────────────
            item {
                SearchBar(
                    query         = contentSearch,
                    onQueryChange = { contentSearch = it },
                    placeholder   = "Search within content & tags",
                )
            }

            // ── Scope filter ───────────────────────────────────────────────────────
            item {
                ScopeSegmentedButtons(
                    selected = selectedScope,
                    onSelect = { selectedScope = it },
                )
            }

            // ── Tag filter ─────────────────────────────────────────────────────────
            if (allTags.isNotEmpty()) {
                // With no tags on any entry the whole tag section is left out rather than shown
                // empty.
                item {
                    TagFilterSection(
                        allTags = allTags,
                        selectedTags = selectedTags,
                        onTagsChange = { selectedTags = it },
                    )
                }
            }

            // ── Confidence filter ──────────────────────────────────────────────────
            item {
                // Reset sets the threshold back to 0f, the same start value as the state.
                ConfidenceFilter(
                    minConfidence   = minConfidence,
                    onChange        = { minConfidence = it },
                    onReset         = { minConfidence = 0f },
                )
            }

            // ── View mode toggle ───────────────────────────────────────────────────
            item {
                // The count shown is of filtered entries, so it matches what the list or timeline
                // below renders.
                ViewModeToggle(
                    entryCount  = activeEntries.size,
                    viewMode    = viewMode,
                    onSelect    = { viewMode = it },
                )
            }

            // ── Context entries ────────────────────────────────────────────────────
            if (activeEntries.isEmpty()) {
                // Shown when the filters leave nothing; the view mode does not matter in that
                // case.
                item {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(vertical = AiSpacing.lg),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "No context entries match these filters.",
                            style = AiTheme.type.caption,
                            color = AiTheme.colors.textTertiary,
                        )
                    }
                }
            } else if (viewMode == ViewMode.LIST) {
                items(activeEntries) { entry -> EntryCard(entry = entry) }
            } else {
                // Sorted newest first before grouping; groupBy keeps first-seen order, so day
                // groups run newest first and entries inside a day stay newest first.
                val byDay = activeEntries.sortedByDescending { it.createdAt }.groupBy { dayBucket(it.createdAt) }
                // Each day adds a label item followed by one item per entry, all inside the same
                // lazy list.
                byDay.forEach { (day, dayEntries) ->
                    item { SectionLabel(day) }
                    items(dayEntries) { entry -> TimelineEntryRow(entry = entry) }
                }
            }

            // ── Knowledge graph ────────────────────────────────────────────────────
            item {
                SectionLabel(
                    text = "Knowledge Graph",
                    trailing = {},
                )
            }
            item {
                // The panel receives the store itself as well as the cached, name-sorted entity
                // list.
                KnowledgeGraphPanel(contextStore = contextStore, entities = allEntities)
            }
            // Trailing space so the last graph content is not flush with the bottom padding.
            item { Spacer(Modifier.height(AiSpacing.xl)) }
        }

        // ── Full output bottom sheet ───────────────────────────────────────────
        if (showOutputSheet) {
            // Rendered outside the LazyColumn but inside the Scaffold, so it overlays the list;
            // dismissing only hides it and keeps the output.
            ToolOutputBottomSheet(
                output  = toolOutput,
                onDismiss = { showOutputSheet = false },
                onCopy  = {
                    copyToClipboard(toolOutput)
                    exportSnackbar = "Copied to clipboard"
                },
            )
        }
    }
}

/** One context entry as the export writes it: the stored fields plus its confidence score. */
@Serializable
private data class ContextEntryDto(
    val id: String,
    val sessionId: String,
    val scope: String,
    val type: String,
    val content: String,
    val tags: List<String>,
    val confidenceScore: Float,
    val createdAt: Long,
    val updatedAt: Long,
)

/** What the assistant draws on: the three scopes the entries below are stored in. */
@Composable
private fun ContextOverviewCard() {
    PanelCard(modifier = Modifier.fillMaxWidth(), title = "AI context") {
        Text(
            "Session entries belong to the current conversation, project entries to the open project, " +
                "and global entries to every project. Tools such as get_context and search_context read them.",
            style = AiTheme.type.body,
            color = AiTheme.colors.textSecondary,
        )
    }
}

/** How the confidence filter scores an entry. */
@Composable
private fun ContextNotesCard() {
    PanelCard(modifier = Modifier.fillMaxWidth(), title = "Confidence") {
        Text(
            "An entry's confidence rises with its status (active above superseded above archived) " +
                "and with how often it has been read.",
            style = AiTheme.type.caption,
            color = AiTheme.colors.textTertiary,
        )
    }
}
