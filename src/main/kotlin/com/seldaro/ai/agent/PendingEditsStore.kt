package com.seldaro.ai.agent

import com.seldaro.ai.agent.applyHunk as applyHunkPure
import com.seldaro.ai.platform.FileSystem
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * In-memory store of [PendingEdit]s.
 *
 * Lifecycle of a single edit:
 *   1) A freshly-generated PendingEdit is passed to [stage].
 *   2) Observers subscribe to [edits] to render the diff.
 *   3) [apply] writes to disk via the FileSystem, status → Applied.
 *   4) [revert] flips status → Reverted, no disk write.
 *   5) [undoLast] rolls back the most recent Applied edit.
 *
 * State does NOT persist across process death.
 */
class PendingEditsStore {
    private val _edits = MutableStateFlow<List<PendingEdit>>(emptyList())
    val edits: StateFlow<List<PendingEdit>> = _edits.asStateFlow()

    /**
     * Stack of previously applied edits, from oldest to latest. Used for
     * best-effort undo: the top (last entry) of the stack reverses the most
     * recent Apply. We store the *original* content (or null for newly-created
     * files, in which case undo deletes the file).
     */
    private val _undoStack = MutableStateFlow<List<UndoEntry>>(emptyList())
    val undoStack: StateFlow<List<UndoEntry>> = _undoStack.asStateFlow()

    fun stage(edit: PendingEdit) {
        _edits.update { current ->
            // De-duplicate by id: re-staging replaces the existing entry.
            val existingIdx = current.indexOfFirst { it.id == edit.id }
            if (existingIdx >= 0) current.toMutableList().apply { this[existingIdx] = edit }
            else current + edit
        }
    }

    /**
     * Write [PendingEdit.newContent] to [FileSystem] and mark the
     * edit Applied. Returns the FS error if the write failed; the
     * edit's status only flips to Applied on success.
     */
    suspend fun apply(id: String, fileSystem: FileSystem): Result<Unit> {
        val target = _edits.value.firstOrNull { it.id == id }
            ?: return Result.failure(IllegalArgumentException("No pending edit with id=$id"))
        if (target.status != PendingEdit.Status.Pending) {
            return Result.failure(IllegalStateException("Edit $id is not pending (status=${target.status})"))
        }
        return try {
            fileSystem.writeFile(target.filePath, target.newContent)
            val appliedAt = nowMs()
            // The undo entry and status change come only after the write succeeds, so a failed
            // write leaves the edit Pending with no undo entry.
            _undoStack.update { it + UndoEntry(target.filePath, target.originalContent, appliedAt) }
            updateStatus(id, PendingEdit.Status.Applied)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Partial-accept: apply only [hunkIndex] of a pending edit, leaving the
     * remaining hunks pending. The file on disk must still match the edit's
     * original content.
     *
     *   - If applying the hunk brings the file fully in line with newContent,
     *     this falls through to [apply] (status → Applied, undo entry pushed).
     *   - Otherwise the partial content is written, an undo entry is pushed,
     *     and the edit is re-staged with the partial content as its new
     *     original, so the next call operates against the file as it now
     *     stands.
     *
     * If the hunk can no longer be applied, a clear error is returned rather
     * than producing corrupted output.
     */
    suspend fun applyHunk(id: String, hunkIndex: Int, fileSystem: FileSystem): Result<HunkApplyOutcome> {
        val target = _edits.value.firstOrNull { it.id == id }
            ?: return Result.failure(IllegalArgumentException("No pending edit with id=$id"))
        if (target.status != PendingEdit.Status.Pending) {
            return Result.failure(IllegalStateException("Edit $id is not pending (status=${target.status})"))
        }
        // A null original (new file) is compared as empty text, so a missing file and an empty
        // file both count as unchanged.
        val capturedOriginal = target.originalContent ?: ""

        // Guard against external modifications between proposal and accept:
        // if the file on disk has drifted from what we captured at proposal
        // time, refuse the partial accept instead of splicing into content
        // the agent hasn't seen.
        val onDisk = try { fileSystem.readFile(target.filePath) ?: "" }
                     catch (e: Exception) { return Result.failure(e) }
        // Any drift, even whitespace, refuses the partial accept; the whole-edit apply path does
        // not make this check.
        if (onDisk != capturedOriginal) {
            return Result.failure(
                IllegalStateException(
                    "${target.filePath} changed on disk since this edit was proposed " +
                        "— apply the whole edit or re-run the agent."
                )
            )
        }

        // A null result means the hunk index is out of range or no longer applies to the captured
        // original.
        val partial = applyHunkPure(capturedOriginal, target.newContent, hunkIndex)
            ?: return Result.failure(IllegalArgumentException("Hunk $hunkIndex is no longer valid"))

        // Has this brought the file fully into line with newContent? Then
        // collapse onto the regular apply path so undo + status flip stay
        // consistent.
        if (partial == target.newContent) {
            // The partial already equals newContent, so apply writes the same text and pushes the
            // single undo entry and Applied status.
            val applied = apply(id, fileSystem)
            // Only a success becomes Completed; a failure from apply passes through unchanged.
            return applied.map { HunkApplyOutcome.Completed }
        }

        // Otherwise: write the partial, record one undo entry, and re-stage
        // the edit under the same id with `partial` as its original content.
        return try {
            fileSystem.writeFile(target.filePath, partial)
            // Each partial accept pushes its own entry, so undoing a run of partial accepts pops
            // them one at a time, newest first.
            _undoStack.update { it + UndoEntry(target.filePath, target.originalContent, nowMs()) }
            // The same id is kept so callers can keep addressing this edit; stage replaces it in
            // place rather than appending a second entry.
            stage(newPendingEdit(target.filePath, partial, target.newContent, target.rationale)
                .copy(id = target.id))
            Result.success(HunkApplyOutcome.Partial(
                computeHunks(partial, target.newContent).size,
                partial,
            ))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Reject without writing. The diff stays in the store as a record. */
    fun revert(id: String) {
        val target = _edits.value.firstOrNull { it.id == id } ?: return
        // Reverting an edit that is missing, applied or already reverted does nothing.
        if (target.status != PendingEdit.Status.Pending) return
        updateStatus(id, PendingEdit.Status.Reverted)
    }

    /**
     * Pop the top of the undo stack and write the file's previous
     * content back. For edits created FROM null (new file), this
     * deletes the file.
     */
    suspend fun undoLast(fileSystem: FileSystem): Result<Unit> {
        val stack = _undoStack.value
        if (stack.isEmpty()) {
            return Result.failure(IllegalStateException("Undo stack is empty"))
        }
        val top = stack.last()
        return try {
            if (top.previousContent == null) {
                // If the delete reports failure, fall back to writing an
                // empty file.
                val deleted = fileSystem.deleteFile(top.filePath)
                // If neither the delete nor the empty write works, the exception keeps the entry
                // on the stack.
                if (!deleted) fileSystem.writeFile(top.filePath, "")
            } else {
                fileSystem.writeFile(top.filePath, top.previousContent)
            }
            // The entry is popped only after the restore succeeds, so a failed undo can be
            // retried. Undo never changes the edit's status.
            _undoStack.update { it.dropLast(1) }
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * This clears memory only; files already written stay as they are.
     */
    fun clearAll() {
        _edits.value = emptyList()
        _undoStack.value = emptyList()
    }

    data class UndoEntry(
        val filePath: String,
        val previousContent: String?,
        val appliedAtMs: Long,
    )

    private fun updateStatus(id: String, newStatus: PendingEdit.Status) {
        _edits.update { current -> current.map { if (it.id == id) it.copy(status = newStatus) else it } }
    }

    /**
     * A clock failure yields 0 instead of failing an apply that has already written to disk.
     */
    private fun nowMs(): Long = try {
        Clock.System.now().toEpochMilliseconds()
    } catch (_: Exception) { 0L }
}
