/*
 * Lists the three layout modes a workspace screen can take.
 */
package com.seldaro.ai.ui.screens

internal enum class WorkspaceLayout {
    Compact,
    Split,
    Wide,
}
