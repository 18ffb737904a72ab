/*
 * Result of planning a drop; the project and file targets may be null.
 */
package com.seldaro.ai.ui.screens

data class DropPlan(
    val directoriesToIndex: List<String>,
    val projectToOpen: String?,
    val fileToReveal: String?
)
