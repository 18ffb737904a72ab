package com.seldaro.ai.ui.screens

import com.seldaro.ai.ui.screens.editor.TreeNode
import com.seldaro.ai.ui.screens.editor.TreeSearchOptions

/**
 * Bundles the workspace file-tree state together with its search options and callbacks.
 */
internal class WorkspaceTreeState(
  val roots: List<TreeNode>,
  val expandedDirs: Set<String>,
  val search: String,
  val searchOptions: TreeSearchOptions,
  val onExpandToggle: (String) -> Unit,
  val onSearchChange: (String) -> Unit,
  val onToggleCaseSensitive: () -> Unit,
  val onToggleRegex: () -> Unit,
  val onToggleInPaths: () -> Unit,
  val onRefresh: () -> Unit
)
