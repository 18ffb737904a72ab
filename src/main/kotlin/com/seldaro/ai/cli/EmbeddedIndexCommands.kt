@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package com.seldaro.ai.cli

import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.indexer.HeadlessRepoIndexer
import com.seldaro.ai.indexer.NodeIndexOutcome
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Index commands for the embedded CLI. */

/** Number of processed files between two progress events. */
private const val INDEX_EVENT_EVERY = 200

/** How many individual file failures a cleanup reports. */
private const val MAX_REPORTED_FAILURES = 10

/**
 * JSON key naming the charset the JVM decodes file names with. Present only when that charset is
 * not UTF-8, alongside [COUNT_IS_LOWER_BOUND_KEY].
 */
const val PATH_CHARSET_KEY = "pathCharset"

/**
 * JSON key set to true when the file count may be short because the walk skipped paths it could
 * not decode, i.e. when the JVM decodes file names with a charset other than UTF-8.
 */
const val COUNT_IS_LOWER_BOUND_KEY = "countIsLowerBound"

/**
 * Indexes `--repo` within the `--timeout` budget (minutes, 10 by default), emitting progress
 * events while it runs.
 */
suspend fun EmbeddedCommandScope.buildIndex(): JsonElement {
    val repo = repoPath(invocation)
    // The option is in minutes: 5 gives 300_000 ms, and no option gives 600_000 ms, i.e. 10
    // minutes.
    val budgetMs = invocation.intOption("timeout")?.let { it * 60_000L } ?: 600_000L
    val forceRequested = invocation.flag("force")
    if (forceRequested) {
        progress("[index] --force is not wired on the embedded path; indexing incrementally.")
    }
    // Paths whose bytes the JVM cannot decode are dropped by the walk without being counted, so
    // with a non-UTF-8 charset the reported count is only a lower bound.
    val charset = platformArgCharsetName()
    // Only a definite false from the charset check marks the count as a lower bound; any other
    // answer keeps it exact and adds no charset keys.
    val counted = argvCharsetIsUtf8(charset) != false
    if (!counted) progress(indexPathCharsetNotice(charset))
    // Whole minutes only; a budget under one minute prints as 0m.
    progress("[index] $repo (budget ${budgetMs / 60_000}m)")

    val db: AppDataRepository = graph.scopeRegistry.rootScope.get()
    val indexer = HeadlessRepoIndexer(db, graph.scopeRegistry.rootScope.get())

    // Emit a progress event only once every INDEX_EVENT_EVERY processed files.
    var lastEmitted = -1
    // The indexer reports progress from a plain callback; events reach the envelope stream
    // through this channel.
    val events = Channel<JsonElement>(Channel.UNLIMITED)
    val outcome = coroutineScope {
        val forwarder = launch { for (e in events) event(e) }
        indexer.indexRepo(repo, budgetMs) { p ->
        if (p.totalFiles <= 0) return@indexRepo
        // Integer division buckets progress, so e.g. 0–199 processed files share bucket 0 and 200
        // starts bucket 1; one event goes out per bucket change.
        val milestone = p.processedFiles / INDEX_EVENT_EVERY
        if (milestone == lastEmitted) return@indexRepo
        lastEmitted = milestone
        events.trySend(
            buildJsonObject {
                put("processed", p.processedFiles)
                put("total", p.totalFiles)
                put("currentFile", p.currentFile)
            },
        )
        }.also { events.close(); forwarder.join() }
    }
    progress("[index] ${outcome.summary}")

    return buildJsonObject {
        put("repo", repo)
        put("state", outcome.state.name.lowercase())
        put("summary", outcome.summary)
        put("forceRequested", forceRequested)
        // --force is accepted but not acted on by the embedded path.
        put("forceHonoured", false)
        if (!counted) {
            put(PATH_CHARSET_KEY, jsonOf(charset))
            put(COUNT_IS_LOWER_BOUND_KEY, true)
        }
        when (outcome) {
            is NodeIndexOutcome.Indexed -> {
                put("files", outcome.files)
                put("semanticReady", outcome.semanticReady)
            }
            is NodeIndexOutcome.Partial -> {
                // A partial run reports the processed count as "files", next to the total it was
                // working through.
                put("files", outcome.processedFiles)
                put("total", outcome.totalFiles)
            }
            is NodeIndexOutcome.Skipped -> put("reason", outcome.reason)
            is NodeIndexOutcome.Failed -> put("reason", outcome.reason)
        }
    }
}

/** Current index state of `--repo`. */
suspend fun EmbeddedCommandScope.indexStatus(): JsonElement {
    val db: AppDataRepository = graph.scopeRegistry.rootScope.get()
    val repo = repoPath(invocation)
    val directory = directoryFor(db, repo)
    if (directory == null) {
        return buildJsonObject {
            put("repo", repo)
            put("indexed", false)
        }
    }
    // Any failure reading embedding hashes reports semanticReady as false instead of failing the
    // status call.
    val semantic = runCatching { db.embeddingHashesForDirectory(directory.id).isNotEmpty() }
        .getOrDefault(false)
    return buildJsonObject {
        put("repo", directory.path)
        put("indexed", true)
        put("files", db.countFilesForDirectory(directory.id))
        put("symbols", db.symbolCountForDirectory(directory.id))
        put("lastIndexed", jsonOf(directory.lastIndexed?.toString()))
        put("semanticReady", semantic)
    }
}

/**
 * Drop `--repo`'s index. Files are deleted one by one, and the directory row only once they are
 * all gone.
 */
suspend fun EmbeddedCommandScope.indexClear(): JsonElement {
    val db: AppDataRepository = graph.scopeRegistry.rootScope.get()
    val repo = repoPath(invocation)
    val directory = directoryFor(db, repo)
        ?: return buildJsonObject {
            put("repo", repo)
            put("cleared", false)
            put("files", 0)
            put("reason", "not indexed")
        }
    // Deleting file by file lets the cleanup continue past a file that cannot be removed and name it.
    val files = db.fetchFileIdsAndPathsByDirectoryId(directory.id)
    progress("[index] clearing ${files.size} file(s) indexed under ${directory.path}")
    var removed = 0
    val failed = ArrayList<String>()
    for ((id, path) in files) {
        try {
            db.deleteFileWithMetadata(id)
            removed++
        } catch (error: Throwable) {
            // A failed file is recorded with its message and the loop moves on to the next file.
            failed += "$path: ${error.message}"
        }
    }
    // Only the first MAX_REPORTED_FAILURES failures are named, while "failed" below counts all of
    // them.
    failed.take(MAX_REPORTED_FAILURES).forEach { progress("[index] could not remove $it") }
    // With no files indexed, the list is empty and the directory row is removed at once.
    if (failed.isEmpty()) {
        db.deleteDirectory(directory.id)
    } else {
        // The directory row is kept so a later run can still find the files left under it.
        progress(
            "[index] ${failed.size} file(s) could not be removed; keeping the project row so a " +
                "re-run can finish the job.",
        )
    }
    return buildJsonObject {
        put("repo", directory.path)
        // True only when every file was removed, which is also the case for a directory with no
        // files.
        put("cleared", failed.isEmpty())
        put("files", removed)
        put("failed", failed.size)
    }
}

/** The notice shown when the JVM decodes file names with [charsetName] rather than UTF-8. */
fun indexPathCharsetNotice(charsetName: String?): String =
    "[index] this JVM decodes file names with $charsetName, not UTF-8; a path " +
        "whose bytes it cannot decode is skipped by the walk without being counted, so the file " +
        "count below is a lower bound. Re-run under a UTF-8 locale, e.g. LC_ALL=C.UTF-8."
