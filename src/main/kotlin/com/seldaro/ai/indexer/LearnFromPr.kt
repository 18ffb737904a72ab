package com.seldaro.ai.indexer

import com.seldaro.ai.db.AppDataRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * File-private, so it cannot clash with other TAG constants.
 */
private const val TAG = "LearnFromPr"

/**
 * Populates the AppDataRepository knowledge graph from git history.
 * Writes commit entities (with subject, body, author and touched files),
 * plus touches/mentions_symbol edges.
 *
 *   commit  →  touches  →  file
 * commit    →  mentions_symbol → symbol   ← anything matching `fun X`/`class X`/etc.
 *
 * Idempotent at the link level: existing `touches` and `mentions_symbol`
 * edges from a commit are not re-inserted.
 */
class LearnFromPr(
    private val gitAnalyzer: GitAnalyzer,
    private val repository: AppDataRepository,
    private val scope: CoroutineScope? = null,
) {

    /** Ingest a single commit. Idempotent — re-running adds no dup edges. */
    suspend fun ingestCommit(sha: String): IngestResult {
        if (sha.isBlank()) return IngestResult(sha, 0, 0, "blank sha")
        val dir = firstIndexedDirectory() ?: return IngestResult(sha, 0, 0, "no indexed directory")
        val detail = gitAnalyzer.commitDetail(sha, dir)
            ?: return IngestResult(sha, 0, 0, "git show returned nothing (sha may not exist)")
        // Detected by subject prefix only, and returns before anything is written.
        if (detail.subject.startsWith("Merge ")) {
            // Skip merge commits.
            return IngestResult(sha, 0, 0, "merge commit")
        }
        var entitiesCreated = 0
        var relationsCreated = 0

        // 1. Upsert the commit entity.
        val commitPayload = buildJsonObject {
            put("sha", detail.hash)
            put("subject", detail.subject)
            put("body", detail.body)
            put("authorName", detail.authorName)
            put("authorEmail", detail.authorEmail)
            put("timestamp", detail.timestamp)
            put("files", buildJsonArray { detail.files.forEach { add(it) } })
        }.toString()
        // Checked before the upsert, since afterwards the entity always exists; entitiesCreated
        // counts only commits not already listed.
        val hadCommit = repository.listEntities("commit", 1000)
            .any { it.name == detail.hash }
        val commitId = repository.upsertEntity(
            kind = "commit",
            name = detail.hash,
            summary = detail.subject,
            payload = commitPayload,
        )
        if (!hadCommit) entitiesCreated += 1

        // Holds existing outgoing edges as (relation, target id) pairs for both edge kinds, so
        // re-ingesting a commit adds no duplicates and a path listed twice in one commit gets one
        // edge.
        val existingTouches = repository.relatedTo(commitId)
            .filter { it.fromId == commitId }
            .map { it.relation to it.toId }
            .toMutableSet()

        // 2. Per-file `touches` edges.
        for (path in detail.files) {
            val existed = repository.listEntities("file", 1000)
                .any { it.name == path }
            val fileId = repository.upsertEntity(
                kind = "file",
                name = path,
                summary = null,
                payload = null,
            )
            if (!existed) entitiesCreated += 1
            val edgeKey = "touches" to fileId
            // Set.add returns false for a known pair, so the same call both tests for the edge and
            // records it.
            if (existingTouches.add(edgeKey)) {
                repository.addRelation(commitId, fileId, "touches", null)
                relationsCreated += 1
            }
        }

        // 3. Per-symbol `mentions_symbol` edges (regex over the diff and body).
        //
        // Capped at MAX_SYMBOL_MENTIONS_PER_COMMIT distinct symbols per commit.
        val symbols = extractSymbolMentions(detail.diff, detail.body)
        for (sym in symbols) {
            val existed = repository.listEntities("symbol", 1000)
                .any { it.name == sym }
            val symId = repository.upsertEntity(
                kind = "symbol",
                name = sym,
                summary = null,
                payload = null,
            )
            if (!existed) entitiesCreated += 1
            val edgeKey = "mentions_symbol" to symId
            if (existingTouches.add(edgeKey)) {
                repository.addRelation(commitId, symId, "mentions_symbol", null)
                relationsCreated += 1
            }
        }

        // Reports detail.hash, the same value used as the commit entity's name.
        return IngestResult(detail.hash, entitiesCreated, relationsCreated, null)
    }

    /**
     * Ingest the most-recent [limit] commits in the local repo. Returns
     * per-commit outcomes so callers can render success / error per row.
     * Skipped commits (blank sha, merge, missing) come back with
     * [IngestResult.error] populated.
     */
    suspend fun ingestRecent(limit: Int = 50): List<IngestResult> {
        // 0 or negative becomes 1, and 1000 becomes 500.
        val cap = limit.coerceIn(1, 500)
        val dir = firstIndexedDirectory() ?: return emptyList()
        val recent = gitAnalyzer.repoHistory(dir, cap)
        if (recent.isEmpty()) return emptyList()
        val results = ArrayList<IngestResult>()
        for (commit in recent) {
            // Skipped commits still get a row, so results match the history order one to one.
            results.add(ingestCommit(commit.hash))
        }
        return results
    }

    /**
     * Only the first directory is used for all git calls.
     */
    private suspend fun firstIndexedDirectory(): String? =
        repository.fetchAllDirectories().firstOrNull()?.path

    // Regex over the diff followed by the commit body. Matches common
    // symbol-defining keywords and captures the identifier that follows.
    // False positives are tolerable — symbol entities are search-only refs.
    internal fun extractSymbolMentions(diff: String, body: String): List<String> {
        if (diff.isBlank() && body.isBlank()) return emptyList()
        val pattern = Regex(
            // Capture group 1 grabs the identifier that follows the keyword.
            """\b(?:fun|class|interface|object|struct|enum|trait|def|function|func)\s+([A-Za-z_][A-Za-z0-9_]*)"""
        )
        // Keeps first-seen order and drops repeats, so the cap counts distinct names; "fun a"
        // twice then "class B" gives [a, B].
        val out = LinkedHashSet<String>()
        val haystack = buildString {
            append(diff)
            // Keeps the last token of the diff from joining the first word of the body into one
            // identifier.
            append('\n')
            append(body)
        }
        // "class Foo<T>" yields Foo and "def run(x)" yields run.
        for (m in pattern.findAll(haystack)) {
            val name = m.groupValues.getOrNull(1) ?: continue
            if (name.isEmpty()) continue
            out.add(name)
            // Stop once the per-commit cap is reached.
            if (out.size >= MAX_SYMBOL_MENTIONS_PER_COMMIT) break
        }
        return out.toList()
    }

    companion object {
        /** Per-commit cap on distinct symbol mentions. See `extractSymbolMentions`. */
        const val MAX_SYMBOL_MENTIONS_PER_COMMIT = 50
    }
}
