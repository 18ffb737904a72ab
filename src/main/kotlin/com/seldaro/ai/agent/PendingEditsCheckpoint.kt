/*
 * Mirrors the store's Pending edits into a JSON file next to the database. start is called once
 * and launches one IO coroutine that first restores the saved edits into the store and then
 * collects store.edits for as long as the scope lives. On every emission it rewrites the whole
 * file with the edits that are still Pending. Read and write failures are logged and do not stop
 * the collector.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.PlatformProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Keeps the Pending staged edits of [store] across restarts: [start] restores those saved in
 * `pending-edits.json` beside the database, then rewrites that file whenever the edits change.
 * Applied and reverted edits are not kept.
 */
class PendingEditsCheckpoint(
    private val store: PendingEditsStore,
    private val filesystem: FileSystem,
    private val platform: PlatformProvider,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Later calls to start do nothing, so only one collector writes the file.
     */
    private var started = false

    private val path: String
        get() {
            val db = platform.databasePath
            val sep = maxOf(db.lastIndexOf('/'), db.lastIndexOf('\\'))
            // "/home/u/app/main.db" gives "/home/u/app/pending-edits.json". "C:\data\main.db"
            // gives "C:\data/pending-edits.json". A path with no separator, or with one only at
            // index 0, gives the bare file name.
            return if (sep <= 0) FILE_NAME else db.substring(0, sep) + "/" + FILE_NAME
        }

    fun start() {
        if (started) return
        started = true
        scope.launch {
            // A missing or unreadable file reads as null and nothing is restored. A file that does
            // not parse is logged and skipped.
            runCatching { filesystem.readFile(path) }.getOrNull()?.let { raw ->
                runCatching { json.decodeFromString(PendingEditsCheckpointFile.serializer(), raw) }
                    .onFailure { Logger.w(TAG, "Ignoring unreadable $path: ${it.message}") }
                    .getOrNull()?.edits?.forEach { e ->
                        store.stage(PendingEdit(e.id, e.filePath, e.originalContent, e.newContent, e.rationale, e.createdAtMs))
                    }
            }
            // Collecting starts only after the restore in the same coroutine. The saved file is
            // therefore read before the first write replaces it.
            store.edits.collect { edits ->
                val pending = edits.filter { it.status == PendingEdit.Status.Pending }.map {
                    CheckpointedEdit(it.id, it.filePath, it.originalContent, it.newContent, it.rationale, it.createdAtMs)
                }
                runCatching {
                    filesystem.writeFile(path, json.encodeToString(PendingEditsCheckpointFile.serializer(), PendingEditsCheckpointFile(edits = pending)))
                }.onFailure { Logger.w(TAG, "Could not write $path: ${it.message}") }
            }
        }
    }

    private companion object {
        const val TAG = "PendingEditsCheckpoint"
        const val FILE_NAME = "pending-edits.json"
    }
}
