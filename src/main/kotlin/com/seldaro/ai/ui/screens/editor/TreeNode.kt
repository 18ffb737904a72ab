package com.seldaro.ai.ui.screens.editor

/** Tree node view-model. */
data class TreeNode(
    val id: String,
    val name: String,
    val isDir: Boolean,
    val language: String? = null,
    val fullPath: String? = null,
    val children: List<TreeNode> = emptyList(),
)
