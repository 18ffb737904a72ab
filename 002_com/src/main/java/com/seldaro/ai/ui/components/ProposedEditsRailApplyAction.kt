/*
 * Binds one pending edit to the apply callback; invoking it passes the edit's id.
 */
package com.seldaro.ai.ui.components

import com.seldaro.ai.agent.PendingEdit

internal class ProposedEditsRailApplyAction(
    private val onApply: (String) -> Unit,
    private val edit: PendingEdit,
) : () -> Unit {
    override fun invoke() {
        onApply(edit.id)
    }
}
