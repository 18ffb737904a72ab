/*
 * Provides thin accessors that read or write Compose state holders supplied by the caller, plus a
 * loader that builds the editor's file tree from the repository. None of these functions holds
 * state of its own: every value lives in the State objects passed in, and each setter writes
 * straight through to them. editorScreenLoadTree runs on the given coroutine scope. It fetches the
 * directories, lists each one's files, and builds one tree root per directory. It then records any
 * new roots as expanded before publishing the roots list.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.EditorTab
import com.seldaro.ai.ui.screens.editor.TreeNode
import com.seldaro.ai.ui.screens.editor.buildEditorTree
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns the holder's current value; a read inside composition subscribes the caller, so it
 * recomposes when the value changes.
 */
private fun getOpenTabs(openTabs: androidx.compose.runtime.State<List<EditorTab>>): List<EditorTab> = openTabs.value

fun getActiveTab(activeTab: androidx.compose.runtime.State<EditorTab>): EditorTab = activeTab.value

fun getIsSaving(isSaving: androidx.compose.runtime.State<Boolean>): Boolean = isSaving.value

private fun getEditorError(editorError: androidx.compose.runtime.State<String>): String = editorError.value

private fun getTreeRoots(treeRoots: androidx.compose.runtime.MutableState<List<TreeNode>>): List<TreeNode> = treeRoots.value

private fun setTreeRoots(treeRoots: androidx.compose.runtime.MutableState<List<TreeNode>>, value: List<TreeNode>) { treeRoots.value = value }

private fun getExpandedDirs(expandedDirs: androidx.compose.runtime.MutableState<Set<String>>): Set<String> = expandedDirs.value

private fun setExpandedDirs(expandedDirs: androidx.compose.runtime.MutableState<Set<String>>, value: Set<String>) { expandedDirs.value = value }

private fun getTreeSearch(treeSearch: androidx.compose.runtime.MutableState<String>): String = treeSearch.value

private fun setTreeSearch(treeSearch: androidx.compose.runtime.MutableState<String>, value: String) { treeSearch.value = value }

private fun getTreeSearchCaseSensitive(treeSearchCaseSensitive: androidx.compose.runtime.MutableState<Boolean>): Boolean = treeSearchCaseSensitive.value

private fun setTreeSearchCaseSensitive(treeSearchCaseSensitive: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { treeSearchCaseSensitive.value = value }

private fun getTreeSearchRegex(treeSearchRegex: androidx.compose.runtime.MutableState<Boolean>): Boolean = treeSearchRegex.value

private fun setTreeSearchRegex(treeSearchRegex: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { treeSearchRegex.value = value }

private fun getTreeSearchInPaths(treeSearchInPaths: androidx.compose.runtime.MutableState<Boolean>): Boolean = treeSearchInPaths.value

private fun setTreeSearchInPaths(treeSearchInPaths: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { treeSearchInPaths.value = value }

/**
 * Returns at once; the loading happens in a coroutine launched on the caller's scope, so the two
 * state holders change later, on that coroutine.
 */
fun editorScreenLoadTree(
    scope: CoroutineScope,
    repository: AppDataRepository,
    expandedDirs: MutableState<Set<String>>,
    treeRoots: MutableState<List<TreeNode>>,
) {
    scope.launch {
        // Anything thrown by the repository or by buildEditorTree happens before either state
        // write below. A failed load therefore leaves both the expanded set and the previous roots
        // untouched.
        try {
            val dirs = repository.fetchAllDirectories()
            val roots = dirs.map { dir ->
                val files = repository.listFiles(dir.id, limit = 5000L)
                buildEditorTree(files, dir.path, dir.name)
            }
            // Auto-expand new roots
            val allIds = roots.map { it.id }
            // List minus Set keeps only the root ids not already in the set. For example, expanded
            // {a} and roots [a, b] give [b], and the set becomes {a, b}. A root whose id was
            // removed from the set is added back on the next load.
            val newIds = allIds - expandedDirs.value
            // The set is written only when something is new, so an unchanged load causes no state
            // write here.
            if (newIds.isNotEmpty()) expandedDirs.value = expandedDirs.value + newIds
            // The roots are published after the expansion update, so new roots already count as
            // expanded when they first appear.
            treeRoots.value = roots
        } catch (e: Throwable) {
            // Silently fail on tree load
        }
    }
}

/**
 * Unlike most neighbouring accessors, this pair is public and so can be called from outside this
 * file.
 */
fun getShowFind(showFind: androidx.compose.runtime.MutableState<Boolean>): Boolean = showFind.value

fun setShowFind(showFind: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { showFind.value = value }

private fun getWordWrap(wordWrap: androidx.compose.runtime.MutableState<Boolean>): Boolean = wordWrap.value

private fun setWordWrap(wordWrap: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { wordWrap.value = value }

private fun getShowOutline(showOutline: androidx.compose.runtime.MutableState<Boolean>): Boolean = showOutline.value

private fun setShowOutline(showOutline: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { showOutline.value = value }

private fun getFindQuery(findQuery: androidx.compose.runtime.MutableState<String>): String = findQuery.value

private fun setFindQuery(findQuery: androidx.compose.runtime.MutableState<String>, value: String) { findQuery.value = value }

private fun getReplaceText(replaceText: androidx.compose.runtime.MutableState<String>): String = replaceText.value

private fun setReplaceText(replaceText: androidx.compose.runtime.MutableState<String>, value: String) { replaceText.value = value }

/**
 * Like the other setters, this one replaces the held value outright; it does not merge or check
 * anything.
 */
private fun getMatchCase(matchCase: androidx.compose.runtime.MutableState<Boolean>): Boolean = matchCase.value

private fun setMatchCase(matchCase: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { matchCase.value = value }
