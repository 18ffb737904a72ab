/*
 * Binds one pending edit to the reject callback; invoking it passes the edit's id.
 */
package com.seldaro.ai.ui.components

import com.seldaro.ai.agent.PendingEdit

internal class ProposedEditsRailRejectAction(
    private val onReject: (String) -> Unit,
    private val edit: PendingEdit,
) : () -> Unit {
    override fun invoke() {
        onReject(edit.id)
    }
}
