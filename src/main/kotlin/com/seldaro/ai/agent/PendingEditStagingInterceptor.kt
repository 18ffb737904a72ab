package com.seldaro.ai.agent

/**
 * Headless write semantics: every write is staged in [PendingEditsStore] instead of
 * touching the file on disk.
 */
class PendingEditStagingInterceptor(
    private val pendingEdits: PendingEditsStore,
) : EditStagingInterceptor {

    /**
     * Always on, so every write goes through stage and never reaches the file on disk.
     */
    override fun isStagingEnabled(): Boolean = true

    override suspend fun stage(
        filePath: String,
        originalContent: String?,
        newContent: String,
        rationale: String?,
    ): String {
        // readStaged returns the last pending edit for a path, so a later stage for the same file
        // wins on reads.
        pendingEdits.stage(
            newPendingEdit(
                filePath = filePath,
                originalContent = originalContent,
                newContent = newContent,
                rationale = rationale,
            ),
        )
        // The disk stays untouched here; this text only reports the staging.
        return "Staged edit to $filePath (will be applied after verification at the end of the run)."
    }

    /** Content of the latest still-pending staged edit for [filePath]; null if none. */
    override suspend fun readStaged(filePath: String): String? =
        pendingEdits.edits.value.lastOrNull { it.filePath == filePath && it.status == PendingEdit.Status.Pending }?.newContent
}
