/*
 * Names the panels of the workspace side area, each with a display label.
 */
package com.seldaro.ai.ui.screens

internal enum class WorkspaceSidePanel(
    val label: String,
) {
    Chat(
        label = "Chat"
    ),

    Preview(
        label = "Preview"
    ),
}
