package com.seldaro.ai.ui.screens

/**
 * The only layout modes a workspace can take.
 */
private enum class WorkspaceLayout {
    Compact,
    Split,
    Wide,
}
