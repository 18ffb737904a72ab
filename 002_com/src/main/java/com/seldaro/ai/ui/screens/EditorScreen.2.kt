/*
 * Holds the editor screen's state and behaviour. It collects the view model's flows, such as tabs,
 * the active tab id and save status. It keeps local state for find and replace, the file tree, and
 * the editable buffer with its own undo and redo stacks. Effects keep the local buffer in step
 * with the active tab's content, forward scroll requests, and reload tabs from disk on request.
 * Local functions edit the buffer and push each edit back through vm.updateContent, so the view
 * model's tab content follows what is typed or replaced here.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.seldaro.ai.viewmodel.EditorViewModel
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.launch
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * If pendingScrollLine is not passed, it defaults to a null state remembered per vm, so no scroll
 * is ever requested.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditorScreen(
    vm: EditorViewModel,
    /**
     * Together with [externalReloadPath], requests a reload from disk of any
     * open tab for that path. The tick lets the same path be reloaded again
     * on a later request.
     */
    externalReloadTick: State<Long>,
    externalReloadPath: State<String>,
    pendingScrollLine: State<Int?> = remember(vm) { mutableStateOf<Int?>(null) },
    onBack: () -> Unit,
    onToggleSearch: () -> Unit = {},
) {
    val fileTree by vm.fileTree.collectAsState()
    val tabs by vm.tabs.collectAsState()
    val activeTabId by vm.activeTabId.collectAsState()
    val saving by vm.saving.collectAsState()
    val saveError by vm.saveError.collectAsState()
    val lastProvider by vm.lastProvider.collectAsState()
    val agentPreset by vm.agentPreset.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // ── Find & Replace search state ─────────────────────────────────────────
    val findQuery          = remember { mutableStateOf("") }
    val replaceText        = remember { mutableStateOf("") }
    val matchCase          = remember { mutableStateOf(false) }
    val wholeWord          = remember { mutableStateOf(false) }
    val useRegex           = remember { mutableStateOf(false) }
    // Index into matchRanges. It resets to 0 only when the query text changes, so toggling an
    // option can leave it past the end of a shorter match list.
    val curMatch           = remember { mutableStateOf(0) }

    // ── File tree state ─────────────────────────────────────────────────────
    val expandedDirs     = remember { mutableStateOf(emptySet<String>()) }
    val treeSearch       = remember { mutableStateOf("") }

    // ── Editor selection / undo / redo ──────────────────────────────────────
    val fieldValue    = remember { mutableStateOf(TextFieldValue("")) }
    // Snapshots of earlier buffer values, newest last. Both stacks drop their oldest entry once
    // they exceed undoCap, so at most 50 steps are kept.
    val undoStack     = remember { ArrayDeque<TextFieldValue>() }
    val redoStack     = remember { ArrayDeque<TextFieldValue>() }
    val undoCap       = 50

    // ── Flash-saved indicator ────────────────────────────────────────────────
    val showSavedFlash = remember { mutableStateOf(false) }
    val wasSaving      = remember { mutableStateOf(false) }

    // Null when no tab has the active id, for example when no tab is open.
    val activeTab = tabs.firstOrNull { it.id == activeTabId }

    // Pending scroll-to-line
    val scrollToLine = remember { mutableStateOf<Int?>(null) }

    // Forward incoming scroll requests into the local scrollToLine state.
    LaunchedEffect(pendingScrollLine.value) {
        // A null value is ignored. Clearing it upstream afterwards lets a later request for the
        // same line change the key and run this effect again.
        val n = pendingScrollLine.value ?: return@LaunchedEffect
        scrollToLine.value = n
        // Reset the upstream signal once it has been consumed.
        vm.clearPendingScrollLine()
    }

    // Recomputed whenever the query, an option or the buffer text changes. Without regex mode the
    // query is escaped, so "a.b" matches only that literal text. An invalid regex throws inside
    // runCatching and yields no matches. Ranges are inclusive: "foo" found at offset 4 gives 4..6.
    val matchRanges: List<IntRange> = remember(findQuery.value, matchCase.value, wholeWord.value, useRegex.value, fieldValue.value.text) {
        if (findQuery.value.isBlank()) emptyList()
        else runCatching {
            val pattern = buildString {
                if (wholeWord.value) append("\\b")
                append(if (useRegex.value) findQuery.value else Regex.escape(findQuery.value))
                if (wholeWord.value) append("\\b")
            }
            Regex(pattern, if (matchCase.value) emptySet() else setOf(RegexOption.IGNORE_CASE))
                .findAll(fieldValue.value.text).map { it.range }.toList()
        }.getOrElse { emptyList() }
    }

    // Whenever the active file or its content changes, reset the undo/redo
    // history and the local buffer, unless the field already shows that
    // content (the change came from typing here).
    LaunchedEffect(activeTabId, activeTab?.content) {
        val tab = tabs.firstOrNull { it.id == activeTabId } ?: return@LaunchedEffect
        val current = fieldValue.value
        // Equal text means the edit came from this field, so the undo history and the selection
        // are kept.
        if (current.text == tab.content) return@LaunchedEffect
        undoStack.clear()
        redoStack.clear()
        // Preserve cursor when possible — clamp into the new text bounds
        val cs = current.selection.start.coerceIn(0, tab.content.length)
        val ce = current.selection.end.coerceIn(0, tab.content.length)
        fieldValue.value = TextFieldValue(tab.content, TextRange(cs, ce))
    }

    // Reload any open tab matching `externalReloadPath` from disk and clear
    // its local edit history.
    LaunchedEffect(externalReloadTick.value, externalReloadPath.value) {
        // A blank path means no reload is requested.
        val path = externalReloadPath.value.takeIf { it.isNotBlank() } ?: return@LaunchedEffect
        // Process matching tabs in id order so the result is deterministic.
        val matching = tabs
            .filter { it.filePath == path }
            .sortedBy { it.id }
        if (matching.isEmpty()) return@LaunchedEffect
        for (tab in matching) {
            vm.reloadTabFromDisk(tab.id)
            // Mirror the reloaded content into the local field right away
            // if this tab is the active one.
            if (tab.id == activeTabId) {
                // Re-reads the tab after the reload call. If the tab is no longer listed, the
                // content it had before is used, and the cursor moves to the start.
                val newContent = tabs.firstOrNull { it.id == tab.id }?.content ?: tab.content
                undoStack.clear()
                redoStack.clear()
                fieldValue.value = TextFieldValue(newContent, TextRange(0))
            }
        }
    }

    // Map a character offset → 1-based line number
    fun lineOfOffset(offset: Int): Int {
        val text = fieldValue.value.text
        return text.take(offset.coerceIn(0, text.length)).count { it == '\n' } + 1
    }

    // Only the text is compared, so a change of selection alone never adds an entry. Any new edit
    // invalidates the redo chain.
    fun pushUndo(prev: TextFieldValue) {
        // Dedupe: skip if identical to top of undo
        if (undoStack.lastOrNull()?.text == prev.text) return
        undoStack.addLast(prev)
        while (undoStack.size > undoCap) undoStack.removeFirst()
        redoStack.clear()
    }

    fun doUndo() {
        if (undoStack.isEmpty()) return
        // The current value moves to the redo stack so that doRedo can restore it. The view model
        // is told only when the restored text differs from the tab's content.
        val prev = undoStack.removeLast()
        redoStack.addLast(fieldValue.value)
        while (redoStack.size > undoCap) redoStack.removeFirst()
        fieldValue.value = prev
        if (prev.text != activeTab?.content) vm.updateContent(prev.text)
    }

    fun doRedo() {
        if (redoStack.isEmpty()) return
        // Mirrors doUndo: the current value goes back onto the undo stack, with the same cap.
        val next = redoStack.removeLast()
        undoStack.addLast(fieldValue.value)
        while (undoStack.size > undoCap) undoStack.removeFirst()
        fieldValue.value = next
        if (next.text != activeTab?.content) vm.updateContent(next.text)
    }

    // Saves the local buffer's text rather than tab.content, to the tab's fullPath, inside the
    // composition's coroutine scope.
    fun saveActive() {
        val tab = activeTab ?: return
        scope.launch {
            vm.saveFile(tab.fullPath, fieldValue.value.text)
        }
    }

    // ── File tree callbacks ─────────────────────────────────────────────────
    fun onToggleDir(id: String) {
        // Assigns a new set instead of changing the old one, so the state change is observed.
        expandedDirs.value =
            if (expandedDirs.value.contains(id)) expandedDirs.value - id
            else expandedDirs.value + id
    }

    fun onOpenFile(path: String) {
        scope.launch {
            vm.openFile(path)
        }
    }

    fun onTreeSearchChange(it: String) {
        treeSearch.value = it
    }

    // ── Tab callbacks ───────────────────────────────────────────────────────
    fun onSelectTab(it: String) {
        vm.selectTab(it)
    }

    fun onCloseTab(it: String) {
        vm.closeTab(it)
    }

    // ── Find & Replace callbacks ────────────────────────────────────────────
    fun onFindQueryChange(it: String) {
        // Restarts navigation at the first match of the new query.
        findQuery.value = it
        curMatch.value = 0
    }

    fun onReplaceTextChange(it: String) {
        replaceText.value = it
    }

    // Step to the previous match (wrapping) and scroll to its line
    fun prevMatch() {
        if (matchRanges.isNotEmpty()) {
            // Adding size before the modulo keeps the index from going negative. With 3 matches,
            // stepping back from 0 gives (0 - 1 + 3) % 3 = 2.
            curMatch.value = (curMatch.value - 1 + matchRanges.size) % matchRanges.size
            scrollToLine.value = lineOfOffset(matchRanges[curMatch.value].first)
        }
    }

    // Step to the next match (wrapping) and scroll to its line
    fun nextMatch() {
        if (matchRanges.isNotEmpty()) {
            // With 3 matches, stepping forward from 2 gives (2 + 1) % 3 = 0, so it wraps to the
            // first.
            curMatch.value = (curMatch.value + 1) % matchRanges.size
            scrollToLine.value = lineOfOffset(matchRanges[curMatch.value].first)
        }
    }

    // Replace the current match with the literal replacement text
    fun replaceCurrent() {
        // The bounds check covers a curMatch that is still larger than a shrunken match list.
        if (matchRanges.isNotEmpty() && curMatch.value < matchRanges.size) {
            val r = matchRanges[curMatch.value]
            // replaceRange takes an exclusive end, so the inclusive range 4..6 becomes 4 until 7.
            // The new value puts the cursor at offset 0.
            val newText = fieldValue.value.text.replaceRange(r.first, r.last + 1, replaceText.value)
            pushUndo(fieldValue.value)
            fieldValue.value = TextFieldValue(newText)
            vm.updateContent(newText)
        }
    }

    // Replace every match; on an invalid pattern the text is left unchanged
    fun replaceAll() {
        if (findQuery.value.isEmpty()) return
        // Builds the same pattern as matchRanges, so replaceAll hits exactly the ranges that find
        // shows.
        val newText = runCatching {
            val pattern = buildString {
                if (wholeWord.value) append("\\b")
                append(if (useRegex.value) findQuery.value else Regex.escape(findQuery.value))
                if (wholeWord.value) append("\\b")
            }
            val opts = if (matchCase.value) emptySet() else setOf(RegexOption.IGNORE_CASE)
            // Without regex mode, escapeReplacement makes "$" and "\" literal. In regex mode,
            // references such as $1 insert captured groups.
            val replacement = if (useRegex.value) replaceText.value else Regex.escapeReplacement(replaceText.value)
            Regex(pattern, opts).replace(fieldValue.value.text, replacement)
        }.getOrElse { fieldValue.value.text }
        // The snapshot is taken before the buffer is overwritten, so a single undo reverts the
        // whole replacement.
        pushUndo(fieldValue.value)
        fieldValue.value = TextFieldValue(newText)
        vm.updateContent(newText)
    }

}
