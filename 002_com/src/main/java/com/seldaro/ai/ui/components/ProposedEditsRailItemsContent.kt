/*
 * Draws the lazy-list entry at an index as a proposed-edit row, wrapping the three row callbacks
 * in action objects that are remembered per callback and edit.
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.seldaro.ai.agent.PendingEdit

// Renders one pending edit row followed by a faint divider.
class ProposedEditsRailItemsContent(
    private val items: List<Any?>,
    private val activeFilePath: String?,
    private val onApply: (String) -> Unit,
    private val onReject: (String) -> Unit,
    private val onOpenFile: (String) -> Unit,
) :
    @Composable
    (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Unchecked cast: an item at this index that is not a PendingEdit throws
        // ClassCastException.
        val edit: PendingEdit = items.get(index) as PendingEdit
        // The row's second argument is true only when the edit's file path equals activeFilePath.
        ProposedEditRow(edit, edit.filePath == activeFilePath, remember(onApply, edit) { ProposedEditsRailApplyAction(onApply, edit) }, remember(onReject, edit) { ProposedEditsRailRejectAction(onReject, edit) }, remember(onOpenFile, edit) { ProposedEditsRailOpenFileAction(onOpenFile, edit) })
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
    }
}
