package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.ui.screens.editor.TreeNode
import kotlinx.coroutines.CoroutineScope

/**
 * `loadTree` action closure that reloads the file tree with its captured
 * arguments.
 */
internal class LoadTreeAction(
    private val scope: CoroutineScope,
    private val repository: AppDataRepository,
    private val expandedDirs: MutableState<Set<String>>,
    private val treeRoots: MutableState<List<TreeNode>>,
) : () -> Unit {

    /**
     * Passes the captured state holders themselves, so each reload uses their contents at call
     * time, not a snapshot.
     */
    override fun invoke() {
        loadTree(scope, repository, expandedDirs, treeRoots)
    }
}
