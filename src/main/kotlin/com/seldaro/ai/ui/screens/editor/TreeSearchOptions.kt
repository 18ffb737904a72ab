/*
 * Three flags for tree searches, all off by default.
 */
package com.seldaro.ai.ui.screens.editor

data class TreeSearchOptions(
    val caseSensitive: Boolean = false,
    val regex: Boolean = false,
    val inPaths: Boolean = false,
)
