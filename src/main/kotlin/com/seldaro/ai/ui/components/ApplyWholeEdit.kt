/*
 * Applies a whole pending edit through the store, then reports the edit's new content to
 * onApplied; if the store fails, errorState is set instead.
 */
package com.seldaro.ai.ui.components

import androidx.compose.runtime.MutableState
import com.seldaro.ai.agent.PendingEdit
import com.seldaro.ai.agent.PendingEditsStore
import com.seldaro.ai.platform.FileSystem

internal suspend fun applyWholeEdit(
    store: PendingEditsStore,
    edit: PendingEdit,
    fileSystem: FileSystem,
    onApplied: (filePath: String, content: String) -> Unit,
    errorState: MutableState<String>,
) {
    // onFailure is inline, so this return exits applyWholeEdit before onApplied runs.
    store.apply(edit.id, fileSystem).onFailure { err ->
        errorState.value = "Could not apply ${edit.filePath}: ${err.message ?: "unknown error"}"
        return
    }
    onApplied(edit.filePath, edit.newContent)
}
