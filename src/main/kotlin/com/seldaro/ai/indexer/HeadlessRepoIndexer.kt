/*
 * Indexes one repository path under a time budget: the path is normalized, looked up or recorded
 * as a directory row, and indexed by FileIndexer inside a coroutine timeout. The latest progress
 * report is kept so a timed-out run can still report its counts, and after a full pass the stored
 * file count and embedding hashes shape the result.
 */
package com.seldaro.ai.indexer

import com.seldaro.ai.db.AppDataRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import java.io.File

/**
 * Indexes one repository for a headless or CLI run within a time budget, reporting how far it got
 * as a [NodeIndexOutcome]: [NodeIndexOutcome.Partial] when the budget ran out first, and
 * [NodeIndexOutcome.Indexed] with `semanticReady` only when the directory holds chunk embeddings.
 * A zero budget (`--no-index`) skips indexing.
 */
class HeadlessRepoIndexer(
    private val repository: AppDataRepository,
    private val fileIndexer: FileIndexer,
) {
    suspend fun indexRepo(path: String, budgetMs: Long, progress: (IndexProgress) -> Unit = {}): NodeIndexOutcome {
        if (budgetMs <= 0) return NodeIndexOutcome.Skipped("no indexing budget")
        // Normalizing the absolute path maps "repo" and "./repo/." to the same directory row.
        val root = File(path).absoluteFile.normalize()
        if (!root.isDirectory) return NodeIndexOutcome.Skipped("not a directory: $path")
        val dirPath = root.path
        var last: IndexProgress? = null
        return try {
            // An existing row is reused; otherwise the id from insertDirectory is read back, and a
            // null from either step ends in Failed.
            val directory = repository.fetchDirectoryByPath(dirPath)
                ?: repository.fetchDirectoryById(repository.insertDirectory(dirPath, root.name))
                ?: return NodeIndexOutcome.Failed("could not record $dirPath")
            withTimeout(budgetMs) {
                fileIndexer.indexDirectory(directory) { p ->
                    last = p
                    progress(p)
                }
            }
            val done = last
            val semanticReady = repository.embeddingHashesForDirectory(directory.id).isNotEmpty()
            NodeIndexOutcome.Indexed(
                files = repository.countFilesForDirectory(directory.id).toInt(),
                semanticReady = semanticReady,
                detail = done?.summary ?: "nothing to index",
            )
        } catch (e: TimeoutCancellationException) {
            // TimeoutCancellationException is a CancellationException, so this catch has to come
            // first or a budget overrun would be rethrown instead of reported as Partial.
            NodeIndexOutcome.Partial(last?.processedFiles ?: 0, last?.totalFiles ?: 0)
        } catch (e: CancellationException) {
            // Any other cancellation propagates so the caller's scope stops normally.
            throw e
        } catch (e: Exception) {
            NodeIndexOutcome.Failed(e.message ?: e::class.simpleName ?: "error")
        }
    }
}
