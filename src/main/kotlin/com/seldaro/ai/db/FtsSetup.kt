package com.seldaro.ai.db

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import com.seldaro.ai.platform.Logger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * File-private, so other files in this package can declare their own TAG without clashing.
 */
private val TAG = "FtsSetup"

/**
 * Sets up and queries the FTS5 inverted index (`chunks_fts`) plus its
 * triggers.
 *
 * The virtual table + triggers are idempotent — safe to call on every
 * app launch.
 *
 * [ftsAvailable] is `true` once initialization completed without
 * raising. If creation fails, the flag stays `false` and every
 * [searchChunkFiles] returns empty.
 *
 * Searches return file [FtsFileHit] summaries only — never the matched
 * chunk content.
 */
class FtsSetup(
    private val driverProvider: () -> SqlDriver? = { SqlDriverRegistry.getDriver() },
) {
    @Volatile var ftsAvailable: Boolean = false
        private set
    @Volatile private var initialized: Boolean = false
    private val initMutex = Mutex()

    /**
     * Run once at first use. Idempotent; subsequent calls are no-ops.
     */
    suspend fun ensureInitialized() {
        // Lock-free fast path on the volatile flag; the second check under the mutex keeps
        // concurrent first callers from creating the objects twice.
        if (initialized) return
        initMutex.withLock {
            if (initialized) return
            val driver = driverProvider()
            if (driver != null) {
                runCatching { createFtsObjects(driver) }
                    .onFailure { e ->
                        // FTS5 unavailable on this build.
                        Logger.w("FtsSetup", "FTS5 unavailable — falling back to LIKE search: ${e.message}")
                    }
                    .onSuccess {
                        ftsAvailable = true
                        Logger.i("FtsSetup", "chunks_fts ready (FTS5 enabled)")
                    }
            }
            // This is set even when there is no driver or creation failed, so setup is never
            // retried and ftsAvailable stays false for this instance.
            initialized = true
        }
    }

    private suspend fun createFtsObjects(driver: SqlDriver) {
        val tableExists = driver.executeQuery(
            identifier = null,
            sql = "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='chunks_fts'",
            mapper = { cursor: SqlCursor ->
                cursor.next()
                val count = cursor.getLong(0) ?: 0L
                QueryResult.Value(count > 0L)
            },
            parameters = 0,
        ).await()
        // When the table already exists, trigger creation and the rebuild are both skipped, so the
        // backfill runs only on the launch that first creates the table.
        if (tableExists) return

        driver.execute(
            identifier = null,
            sql = "CREATE VIRTUAL TABLE IF NOT EXISTS chunks_fts USING fts5(content, content='chunks', content_rowid='id')",
            parameters = 0,
        ).await()
        driver.execute(
            identifier = null,
            sql = "CREATE TRIGGER IF NOT EXISTS chunks_fts_ai AFTER INSERT ON chunks BEGIN " +
                "INSERT INTO chunks_fts(rowid, content) VALUES (new.id, new.content); END",
            parameters = 0,
        ).await()
        driver.execute(
            identifier = null,
            sql = "CREATE TRIGGER IF NOT EXISTS chunks_fts_ad AFTER DELETE ON chunks BEGIN " +
                "INSERT INTO chunks_fts(chunks_fts, rowid, content) VALUES ('delete', old.id, old.content); END",
            parameters = 0,
        ).await()
        driver.execute(
            identifier = null,
            sql = "CREATE TRIGGER IF NOT EXISTS chunks_fts_au AFTER UPDATE ON chunks BEGIN " +
                "INSERT INTO chunks_fts(chunks_fts, rowid, content) VALUES ('delete', old.id, old.content); " +
                "INSERT INTO chunks_fts(rowid, content) VALUES (new.id, new.content); END",
            parameters = 0,
        ).await()
        // One-time backfill of any pre-existing chunks into the FTS index.
        driver.execute(
            identifier = null,
            sql = "INSERT INTO chunks_fts(chunks_fts) VALUES('rebuild')",
            parameters = 0,
        ).await()
    }

    data class FtsFileHit(
        val fileId: Long,
        val relativePath: String,
        val fullPath: String,
        val language: String?,
    )

    /**
     * Search `chunks_fts` for [query], return distinct file-level hits
     * filtered by [directoryId] / [language]. Result is file-rank
     * (most-relevant file's BM25 rank wins), **never** the matched
     * chunk content.
     *
     * Returns empty when FTS5 is unavailable on the device or the
     * query fails.
     */
    suspend fun searchChunkFiles(
        query: String,
        directoryId: Long? = null,
        language: String? = null,
        limit: Long = 50L,
    ): List<FtsFileHit> {
        ensureInitialized()
        if (!ftsAvailable) return emptyList()

        /**
         * Example: `foo "bar` becomes `"foo"* """bar"*`, and FTS5 joins adjacent terms with an
         * implicit AND, so every token must prefix-match.
         */
        val matchExpr = toMatchExpression(query)
        /**
         * A blank or whitespace-only query yields an empty expression, which is not handed to
         * MATCH.
         */
        if (matchExpr.isBlank()) return emptyList()

        /**
         * Only fixed fragments are appended here; filter values are bound as parameters. bm25()
         * scores better matches lower, so MIN per file and ascending order rank the best file
         * first.
         */
        val extra = buildString {
            if (directoryId != null) append(" AND f.directoryId = ?")
            if (language != null) append(" AND f.language = ?")
        }
        // MATERIALIZED forces SQLite to compute the FTS5 row-set once
        // before the join.
        val sql =
            "WITH r AS MATERIALIZED (" +
                "SELECT rowid AS chunkId, bm25(chunks_fts) AS rank FROM chunks_fts WHERE chunks_fts MATCH ?" +
                ") " +
                "SELECT f.id, f.relativePath, f.fullPath, f.language, MIN(r.rank) AS bestRank " +
                "FROM r JOIN chunks c ON c.id = r.chunkId " +
                "JOIN files f ON f.id = c.fileId " +
                "WHERE 1=1$extra GROUP BY f.id ORDER BY bestRank LIMIT ?"
        /**
         * The driver is fetched again here; if it is gone, the result is empty even though setup
         * succeeded.
         */
        val driver = driverProvider() ?: return emptyList()
        /**
         * The two fixed parameters are the MATCH expression and LIMIT. This count and the binder
         * order must follow the placeholder order in the SQL.
         */
        val paramCount = 2 +
            (if (directoryId != null) 1 else 0) +
            (if (language != null) 1 else 0)
        return runCatching {
            driver.executeQuery(
                identifier = null,
                sql = sql,
                mapper = { cursor: SqlCursor ->
                    val out = mutableListOf<FtsFileHit>()
                    while (cursor.next().value) {
                        // Rows with a null id or path are dropped rather than failing the whole
                        // search.
                        val fileId = cursor.getLong(0) ?: continue
                        val path = cursor.getString(1) ?: continue
                        val fullPath = cursor.getString(2) ?: continue
                        val lang = cursor.getString(3)
                        out.add(FtsFileHit(fileId, path, fullPath, lang))
                    }
                    QueryResult.Value(out.toList())
                },
                parameters = paramCount,
                binders = {
                    var idx = 0
                    bindString(idx++, matchExpr)
                    if (directoryId != null) bindLong(idx++, directoryId)
                    if (language != null) bindString(idx++, language)
                    bindLong(idx, limit)
                },
            ).await()
        }.getOrElse { e ->
            Logger.w("FtsSetup", "chunks_fts MATCH failed for query='${query.take(64)}': ${e.message}")
            // Malformed MATCH input and driver errors both end up here, so a failure looks the
            // same as no hits.
            emptyList()
        }
    }

    /**
     * Convert a free-form query into an FTS5 MATCH expression that's
     * both prefix-friendly and quote-robust. Each token gets wrapped
     * in double quotes (doubling embedded quotes) so user-supplied
     * punctuation can't break the MATCH parser, and gets a `*` suffix
     * so partial words match as prefixes.
     */
    private fun toMatchExpression(query: String): String =
        query.trim().split(Regex("\\s+"))
            .filter { it.isNotBlank() }
            .joinToString(" ") { token ->
                val escaped = token.replace("\"", "\"\"")
                "\"$escaped\"*"
            }
}
