/*
 * Applies one hunk of a pending edit through the store and passes the resulting content to
 * onApplied; on failure only errorState gets a message.
 */
package com.seldaro.ai.ui.components

import androidx.compose.runtime.MutableState
import com.seldaro.ai.agent.HunkApplyOutcome
import com.seldaro.ai.agent.PendingEdit
import com.seldaro.ai.agent.PendingEditsStore
import com.seldaro.ai.platform.FileSystem

internal suspend fun applyInlineHunk(
    store: PendingEditsStore,
    edit: PendingEdit,
    hunkIndex: Int,
    fileSystem: FileSystem,
    onApplied: (filePath: String, content: String) -> Unit,
    errorState: MutableState<String>,
) {
    // getOrElse is inline, so this return leaves applyInlineHunk itself and skips onApplied.
    val outcome = store.applyHunk(edit.id, hunkIndex, fileSystem).getOrElse { err ->
        errorState.value = "Could not apply that hunk: ${err.message ?: "unknown error"}"
        return
    }
    // Completed reports the edit's full new content, while Partial carries its own content.
    val newContent = when (outcome) {
        is HunkApplyOutcome.Completed -> edit.newContent
        is HunkApplyOutcome.Partial   -> outcome.content
    }
    onApplied(edit.filePath, newContent)
}
