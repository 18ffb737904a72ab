package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.ui.screens.editor.TreeNode
import kotlinx.coroutines.CoroutineScope

/**
 * Initial side-effect of the editor screen: loads the file tree into
 * [treeRoots].
 */
internal fun loadTreeOnStart(
    scope: CoroutineScope,
    repository: AppDataRepository,
    expandedDirs: MutableState<Set<String>>,
    treeRoots: MutableState<List<TreeNode>>,
) {
    // Runs the same loadTree call as LoadTreeAction, so the first load and later reloads fill
    // treeRoots alike.
    loadTree(scope, repository, expandedDirs, treeRoots)
}
