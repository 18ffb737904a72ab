package com.seldaro.ai.agent

import com.seldaro.ai.db.AgentRunRecord
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.PlatformProvider

/**
 * Records agent runs through [AppDataRepository] and prunes the history
 * to a retention limit.
 *
 * Two surfaces:
 *
 *  1. [recordCompletion] — store a finished run's transcript in the row
 *     when it's small (at most [TRANSCRIPT_INLINE_MAX_CHARS] characters) or in an
 *     `agent-transcript-<id>.json` file next to the database when it's larger.
 *     Update status, token / cost / edit-count totals.
 *
 *  2. [pruneToRetentionLimit] — read the limit from [retentionLimit] (default
 *     500) and delete every run beyond the most-recent N rows. Transcript files
 *     for pruned runs are also deleted to avoid orphaned bytes.
 *
 * Failures are logged rather than thrown.
 */
class AgentRunStore(
    private val repository: AppDataRepository,
    private val fileSystem: FileSystem,
    private val platformProvider: PlatformProvider,
    /**
     * Supplies the number of runs to keep; a value of zero or less disables
     * pruning.
     */
    private val retentionLimit: () -> Int = { DEFAULT_RETENTION },
) {

    /** Insert a brand-new run row at the start. */
    suspend fun recordStart(run: AgentRunRecord) {
        try {
            repository.insertAgentRun(run)
        } catch (t: Throwable) {
            Logger.w("AgentRunStore", "recordStart failed for ${run.id}: ${t.message}")
        }
    }

    /**
     * Promote a finished run's transcript to disk if its serialised length
     * exceeds [TRANSCRIPT_INLINE_MAX_CHARS]; otherwise stash it inline.
     * Updates the row's status + totals + costs, then prunes old runs.
     */
    suspend fun recordCompletion(
        id: String,
        status: String,
        completedAt: Long,
        inputTokens: Long = 0,
        outputTokens: Long = 0,
        costMicros: Long = 0,
        editCount: Long = 0,
        transcriptJson: String? = null,
    ) {
        // Every branch below assigns both, the catch after the try's own assignment.
        var inlineTranscript: String?
        var spilledToFile: String?
        if (transcriptJson != null && transcriptJson.length > TRANSCRIPT_INLINE_MAX_CHARS) {
            // Spill the oversized transcript to a file beside the database
            // and record its path instead of the inline text.
            val relPath = transcriptFilePath(id)
            try {
                fileSystem.writeFile(relPath, transcriptJson)
                inlineTranscript = null
                spilledToFile = relPath
            } catch (t: Throwable) {
                Logger.w("AgentRunStore", "transcript spill to $relPath failed: ${t.message}")
                // Keeps the transcript inline when the write fails, so the text is still stored;
                // the path stays null.
                inlineTranscript = transcriptJson // best effort fall-back
                spilledToFile = null
            }
        } else {
            inlineTranscript = transcriptJson
            spilledToFile = null
        }
        try {
            repository.updateAgentRunStatus(
                id,
                status,
                completedAt,
                inputTokens,
                outputTokens,
                costMicros,
                editCount,
                inlineTranscript,
                spilledToFile,
            )
        } catch (t: Throwable) {
            Logger.w("AgentRunStore", "recordCompletion failed for $id: ${t.message}")
        }
        // Prune runs even when the status update above failed.
        pruneToRetentionLimit()
    }

    /**
     * Keep the most-recent [retentionLimit()] rows. Older rows are deleted
     * along with their on-disk transcript artefacts (if any).
     */
    suspend fun pruneToRetentionLimit() {
        val limit = retentionLimit()
        // A limit of zero or less skips pruning without touching the repository.
        if (limit <= 0) return
        val victims = try {
            repository.listAgentRunsBeyond(limit.toLong())
        } catch (t: Throwable) {
            Logger.w("AgentRunStore", "retention scan failed: ${t.message}")
            // If the scan fails, nothing is deleted.
            return
        }
        if (victims.isEmpty()) return
        try {
            // Delete transcript sidecars first (best-effort cleanup of the
            // file store) and then drop the DB rows.
            victims.forEach { v ->
                val path = v.transcriptPath
                // Inline transcripts have no path, so only spilled runs need file cleanup.
                if (!path.isNullOrBlank()) {
                    // A failed file delete is caught per file, so the other files and the row
                    // delete still proceed.
                    try { fileSystem.deleteFile(path) } catch (t: Throwable) {
                        Logger.w("AgentRunStore", "transcript delete failed for $path: ${t.message}")
                    }
                }
            }
            // Rows go only after their files; if this delete throws, the files are already gone
            // while the rows remain.
            repository.deleteAgentRunsByIds(victims.map { it.id })
            Logger.i("AgentRunStore", "pruned ${victims.size} agent runs beyond the newest $limit")
        } catch (t: Throwable) {
            Logger.w("AgentRunStore", "retention delete failed: ${t.message}")
        }
    }

    /** Newest-first slice for a list / dashboard surface. */
    suspend fun list(limit: Long = 50): List<AgentRunRecord> = try {
        repository.listAgentRuns(limit)
    } catch (t: Throwable) {
        Logger.w("AgentRunStore", "list failed: ${t.message}")
        // A failure returns the same empty list as having no runs.
        emptyList()
    }

    /** Single-row lookup by primary key. */
    suspend fun get(id: String): AgentRunRecord? = try {
        repository.getAgentRunById(id)
    } catch (t: Throwable) {
        Logger.w("AgentRunStore", "get($id) failed: ${t.message}")
        // A failure returns the same null as an unknown id.
        null
    }

    /** Build the on-disk path used for large transcript spills. */
    internal fun transcriptFilePath(id: String): String {
        // Place next to the SQLite database (same directory); when the
        // database path has no directory part, use the bare file name.
        val dbPath = platformProvider.databasePath
        val sep = maxOf(dbPath.lastIndexOf('/'), dbPath.lastIndexOf('\\'))
        // Drops every character except letters, digits, '-' and '_', so "run/../7" becomes "run7"
        // and the id cannot add path separators or dots.
        val safeId = id.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
        val leaf = "agent-transcript-$safeId.json"
        // Yields the leaf alone when there is no separator or it is the first character, so
        // "/db.sqlite" gives "agent-transcript-<id>.json". "/data/app/db.sqlite" gives
        // "/data/app/agent-transcript-<id>.json".
        return if (sep <= 0) leaf else dbPath.substring(0, sep) + "/" + leaf
    }

    companion object {
        /** Transcript strings larger than this character budget spill to disk. */
        const val TRANSCRIPT_INLINE_MAX_CHARS = 1_000_000

        /** Settings key for the run retention limit. */
        const val SETTING_RETENTION = "agent_runs_retention"

        /** Default number of runs kept. */
        const val DEFAULT_RETENTION = 500
    }
}
