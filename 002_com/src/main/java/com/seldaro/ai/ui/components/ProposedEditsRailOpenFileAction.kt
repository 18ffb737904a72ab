/*
 * Binds one pending edit to the open-file callback; invoking it passes the edit's file path.
 */
package com.seldaro.ai.ui.components

import com.seldaro.ai.agent.PendingEdit

internal class ProposedEditsRailOpenFileAction(
    private val onOpenFile: (String) -> Unit,
    private val edit: PendingEdit,
) : () -> Unit {
    override fun invoke() {
        onOpenFile(edit.filePath)
    }
}
