package com.seldaro.ai.db

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import com.seldaro.ai.platform.Logger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * This constant is private, so no other file can see it.
 */
private const val TAG = "VectorIndex"

/**
 * ANN index over the existing `chunk_embeddings` plane, backed by the
 * sqlite-vec `vec0` extension. All embedding data stays in the app's own
 * SQLite DB — sqlite-vec is a query engine over it.
 *
 * The extension is OPTIONAL by design: on a platform whose SQLite can't load
 * it (or where the self-test below fails), [vecAvailable] stays `false` and
 * every call here is a harmless no-op. Callers MUST treat `null`/`false` as
 * "use the brute-force scan" — semantic search keeps working either way, and
 * the source-of-truth `chunk_embeddings` table is never touched.
 *
 * The vec0 table is DERIVED data: [ensureSpace] drops and rebuilds it lazily
 * when the model or dimension changes.
 */
@StabilityInferred(parameters = 0)
class VectorIndex(
    /** Driver source. Defaults to the [SqlDriverRegistry] driver. */
    private val driverProvider: () -> SqlDriver? = { SqlDriverRegistry.getDriver() },
    /**
     * A non-null path makes [ensureInitialized] attempt
     * `SELECT load_extension(<path>)` first. A load_extension failure is NOT
     * fatal on its own — the `vec_version()` probe below is the single
     * source of truth.
     */
    private val extensionPathProvider: () -> String? = { null },
) {
    /** Whether the ANN index is usable on this platform (probed once). */
    @Volatile
    var vecAvailable: Boolean = false
        private set

    @Volatile private var initialized = false

    // (model, dims) the vec0 table is currently BUILT for. Cached in memory so
    // the readiness check can answer without touching the database.
    @Volatile private var builtModel: String? = null
    @Volatile private var builtDims: Int = 0

    private val mutex = Mutex()

    /**
     * Probe the extension and decide availability. Idempotent and cheap after
     * the first call. Without a driver the index is marked initialized and
     * stays unavailable.
     */
    suspend fun ensureInitialized() {
        if (initialized) return
        mutex.withLock {
            // Second check under the lock, so only one coroutine runs the probe.
            if (initialized) return
            val driver = driverProvider()
            if (driver == null) {
                // Marked initialized even without a driver. A driver that appears later is never
                // probed by this instance.
                initialized = true
                return
            }
            vecAvailable = runCatching { probeExtension(driver) }
                .onFailure { Logger.d("VectorIndex", "sqlite-vec probe failed: ${it.message}") }
                .getOrDefault(false)
            if (vecAvailable) {
                Logger.i("VectorIndex", "sqlite-vec available — ANN index enabled")
            } else {
                Logger.i("VectorIndex", "sqlite-vec not available — semantic search stays on the brute-force scan")
            }
            // Set last, so the unlocked check above can't skip the probe before vecAvailable is
            // decided.
            initialized = true
        }
    }

    /**
     * Make sure the vec0 table is built for [model]+[dims], dropping and
     * rebuilding it when the recorded space differs or the table is missing.
     * Returns false when ANN is unavailable; a failure while preparing the
     * space also disables ANN for this instance.
     */
    suspend fun ensureSpace(model: String, dims: Int): Boolean {
        // Non-positive dims can't describe a vec0 column, so this returns before any probe or DB
        // access.
        if (dims <= 0) return false
        ensureInitialized()
        if (!vecAvailable) return false
        // Lock-free fast path on the volatile cache. The check is repeated under the mutex below,
        // because another coroutine may be mid-build.
        if (builtModel == model && builtDims == dims) return true
        val driver = driverProvider() ?: return false
        return mutex.withLock {
            // Another coroutine may have just built it.
            if (builtModel == model && builtDims == dims) return@withLock true
            runCatching {
                createMetaTable(driver)
                val meta = readMeta(driver)
                // Rebuild when there is no meta row, the model or dims differ, or the vec0 table
                // was dropped while meta survived.
                if (meta == null || meta.first != model || meta.second != dims || !vecTableExists(driver)) {
                    rebuildSpace(driver, model, dims)
                }
                // The cache is set only after the space is verified or rebuilt, so the lock-free
                // fast path never reports a space that failed to build.
                builtModel = model
                builtDims = dims
                true
            }.getOrElse {
                Logger.w("VectorIndex", "Could not prepare the ANN space for $model/$dims — falling back: ${it.message}")
                // Once cleared, vecAvailable stays false for this instance, because `initialized`
                // is already true and the probe never reruns.
                vecAvailable = false
                false
            }
        }
    }

    /**
     * True when the ANN index is built for this EXACT model + dimension.
     *
     * Deliberately does NO writes: the in-memory [builtModel]/[builtDims]
     * cache makes the steady-state answer free, and the cold-path probe
     * reads the meta row and checks `sqlite_master` for the vec0 table.
     * A dimension/model MISMATCH returns `false` without writing — a
     * drop-rebuild only runs from [ensureSpace].
     */
    suspend fun isReadyFor(model: String, dims: Int): Boolean {
        ensureInitialized()
        if (!vecAvailable) return false
        if (builtModel == model && builtDims == dims) return true
        val driver = driverProvider() ?: return false
        return mutex.withLock {
            // Another coroutine may have just built it.
            if (builtModel == model && builtDims == dims) return@withLock true
            runCatching {
                // No meta row, or a missing meta table (the query throws), both read as "not
                // ready". This path never creates tables.
                val meta = readMeta(driver) ?: return@runCatching false
                if (meta.first != model || meta.second != dims) return@runCatching false
                if (vecTableExists(driver)) {
                    builtModel = model
                    builtDims = dims
                    true
                } else {
                    false
                }
            }.getOrDefault(false)
        }
    }

    /**
     * Is the vec0 table COMPLETE for an index snapshot? True when ANN is
     * available and `COUNT(vec0) >= embeddingCount`.
     */
    suspend fun isComplete(embeddingCount: Long): Boolean {
        // No ensureInitialized here, so this is false until something else has probed. With
        // embeddingCount 0, an empty table counts as complete.
        if (!vecAvailable) return false
        val rows = rowCount() ?: return false
        return rows >= embeddingCount
    }

    /** vec0 row count. Null when unavailable or the query fails. */
    suspend fun rowCount(): Long? {
        if (!vecAvailable) return null
        val driver = driverProvider() ?: return null
        return runCatching {
            driver.executeQuery(
                identifier = null,
                sql = "SELECT COUNT(*) FROM $VEC_TABLE",
                mapper = { cursor ->
                    cursor.next()
                    QueryResult.Value(cursor.getLong(0) ?: 0L)
                },
                parameters = 0,
            ).await()
        }.getOrNull()
    }

    /**
     * Drop any stale row for [chunkId] and INSERT [vector]. Vectors with a
     * mismatched dimension are skipped (they stay brute-force-scored).
     * A skipped or failed upsert only misses this one chunk from ANN
     * results, and `chunk_embeddings` — the source of truth — is never
     * touched.
     */
    suspend fun upsert(chunkId: Long, vector: ByteArray) {
        // builtDims stays 0 until ensureSpace or isReadyFor succeeds. Upserts before that are
        // dropped silently.
        if (!vecAvailable || builtDims <= 0) return
        // A float vector takes 4 bytes per dimension, so 384 dims must arrive as exactly 1536
        // bytes.
        if (vector.size != builtDims * BYTES_PER_FLOAT) return
        val driver = driverProvider() ?: return
        // Delete then insert instead of a single upsert statement. The two statements are not
        // wrapped in a transaction, so if the INSERT fails the chunk is left with no vec0 row.
        runCatching {
            driver.execute(
                identifier = null,
                sql = "DELETE FROM $VEC_TABLE WHERE rowid = ?",
                parameters = 1,
            ) { bindLong(0, chunkId) }.await()
            driver.execute(
                identifier = null,
                sql = "INSERT INTO $VEC_TABLE(rowid, embedding) VALUES (?, ?)",
                parameters = 2,
            ) {
                bindLong(0, chunkId)
                bindBytes(1, vector)
            }.await()
        }.onFailure {
            Logger.d("VectorIndex", "ANN upsert for chunk $chunkId failed: ${it.message}")
        }
    }

    /**
     * Remove vec0 rows whose chunk no longer exists in the embeddings plane.
     * Idempotent; failures are logged and ignored.
     */
    suspend fun pruneOrphans() {
        if (!vecAvailable) return
        val driver = driverProvider() ?: return
        runCatching {
            driver.execute(
                identifier = null,
                sql = "DELETE FROM $VEC_TABLE WHERE rowid NOT IN " +
                        "(SELECT chunkId FROM chunk_embeddings)",
                parameters = 0,
            ).await()
        }.onFailure {
            Logger.d("VectorIndex", "ANN orphan prune failed (harmless): ${it.message}")
        }
    }

    /**
     * One KNN query over-fetching `k = limit * OVERFETCH`, joined to
     * chunks + files, filters applied SQL-side, ordered by cosine DISTANCE
     * ascending (distance = 1 − cosine; the metric is pinned at table
     * creation). Returns null when unavailable, not yet ready for
     * [model]+[dims], or on failure — callers fall back to the brute-force scan.
     *
     * Filters are applied AFTER the KNN, so a heavily filtered scope can
     * return fewer hits than a brute-force scan would.
     */
    suspend fun search(
        queryVector: ByteArray,
        model: String,
        dims: Int,
        directoryId: Long? = null,
        language: String? = null,
        limit: Int = 50,
    ): List<VecHit>? {
        if (!isReadyFor(model, dims)) return null
        // Same byte-length rule as upsert: dims * 4 bytes, or the MATCH would be given a vector of
        // the wrong width.
        if (queryVector.size != dims * BYTES_PER_FLOAT) return null
        val driver = driverProvider() ?: return null
        // Over-fetch so SQL-side filters still have candidates left. For example, limit 50 gives k
        // 200, limit 200 gives 800 and is capped to 512, and limit 0 or less is raised to 1.
        val k = (limit.toLong() * OVERFETCH).coerceIn(1L, MAX_K)
        val filterSql = buildString {
            if (directoryId != null) append(" AND f.directoryId = ?")
            if (language != null) append(" AND f.language = ?")
        }
        val sql = buildString {
            append("WITH knn AS MATERIALIZED (")
            append("SELECT rowid AS chunkId, distance FROM $VEC_TABLE ")
            append("WHERE embedding MATCH ? AND k = ?) ")
            append("SELECT knn.chunkId, knn.distance, ")
            append("c.startLine, c.endLine, SUBSTR(c.content, 1, 200) AS snippet, ")
            append("f.fullPath, f.relativePath, f.language ")
            append("FROM knn JOIN chunks c ON c.id = knn.chunkId ")
            append("JOIN files f ON f.id = c.fileId ")
            // Always-true predicate so each optional filter can be appended starting with " AND".
            append("WHERE 1=1")
            append(filterSql)
            append(" ORDER BY knn.distance LIMIT ?")
        }
        // MATERIALIZED pins the MATCH subquery to exactly k rows BEFORE the
        // join filters apply, so the planner can't flatten the CTE into the
        // outer query.
        val paramCount = 3 +
                (if (directoryId != null) 1 else 0) +
                (if (language != null) 1 else 0)
        return runCatching {
            driver.executeQuery(
                identifier = null,
                sql = sql,
                mapper = { cursor ->
                    val out = ArrayList<VecHit>()
                    while (cursor.next().value) {
                        // Rows with a null chunkId or distance are skipped. A null fullPath or
                        // relativePath below also skips the whole row via `continue`.
                        val chunkId = cursor.getLong(0) ?: continue
                        val distance = cursor.getDouble(1) ?: continue
                        out.add(
                            VecHit(
                                chunkId = chunkId,
                                cosine = 1.0 - distance,
                                startLine = cursor.getLong(2) ?: 0L,
                                endLine = cursor.getLong(3) ?: 0L,
                                snippet = cursor.getString(4) ?: "",
                                fullPath = cursor.getString(5) ?: continue,
                                relativePath = cursor.getString(6) ?: continue,
                                language = cursor.getString(7),
                            )
                        )
                    }
                    QueryResult.Value(out.toList())
                },
                parameters = paramCount,
            ) {
                // Bind order must follow placeholder order in the SQL: MATCH vector, k, then
                // directoryId and language only when present, then LIMIT. Reordering the filter
                // appends above without reordering these binds mismatches the parameters.
                var i = 0
                bindBytes(i++, queryVector)
                bindLong(i++, k)
                if (directoryId != null) bindLong(i++, directoryId)
                if (language != null) bindString(i++, language)
                bindLong(i, limit.toLong())
            }.await()
        }.onFailure {
            Logger.w("VectorIndex", "ANN search failed — falling back to the brute-force scan: ${it.message}")
        }.getOrNull()
    }

    /**
     * Load the extension (when a path is configured), then confirm it's
     * actually functional by round-tripping `vec_version()`. A null version
     * means "not available".
     */
    private suspend fun probeExtension(driver: SqlDriver): Boolean {
        // A refused load_extension is only logged. The extension may already be linked in, and
        // vec_version() below decides.
        extensionPathProvider()?.let { path ->
            runCatching {
                driver.executeQuery(
                    identifier = null,
                    sql = "SELECT load_extension(?)",
                    mapper = { cursor -> cursor.next(); QueryResult.Value(Unit) },
                    parameters = 1,
                ) { bindString(0, path) }.await()
            }.onFailure {
                Logger.d("VectorIndex", "load_extension('$path') refused: ${it.message}")
            }
        }
        // If vec_version is not defined, this throws, and ensureInitialized turns that into
        // vecAvailable = false.
        val version = driver.executeQuery(
            identifier = null,
            sql = "SELECT vec_version()",
            mapper = { cursor ->
                cursor.next()
                QueryResult.Value(cursor.getString(0))
            },
            parameters = 0,
        ).await()
        if (version != null) Logger.i("VectorIndex", "sqlite-vec $version")
        return version != null
    }

    private suspend fun createMetaTable(driver: SqlDriver) {
        driver.execute(
            identifier = null,
            sql = "CREATE TABLE IF NOT EXISTS $META_TABLE (" +
                    "id INTEGER PRIMARY KEY, model TEXT NOT NULL, dims INTEGER NOT NULL)",
            parameters = 0,
        ).await()
    }

    /** The (model, dims) the vec0 table was built for, or null if never built. */
    private suspend fun readMeta(driver: SqlDriver): Pair<String, Int>? {
        return driver.executeQuery(
            identifier = null,
            sql = "SELECT model, dims FROM $META_TABLE WHERE id = 1",
            mapper = { cursor ->
                if (cursor.next().value) {
                    val model = cursor.getString(0)
                    val dims = cursor.getLong(1)
                    // dims is read as a SQLite integer (Long) and narrowed to Int to match the
                    // in-memory cache.
                    QueryResult.Value(if (model != null && dims != null) model to dims.toInt() else null)
                } else {
                    QueryResult.Value(null)
                }
            },
            parameters = 0,
        ).await()
    }

    private suspend fun vecTableExists(driver: SqlDriver): Boolean {
        return driver.executeQuery(
            identifier = null,
            sql = "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='$VEC_TABLE'",
            mapper = { cursor ->
                cursor.next()
                QueryResult.Value((cursor.getLong(0) ?: 0L) > 0)
            },
            parameters = 0,
        ).await()
    }

    /**
     * Drop + rebuild the vec0 table at the new dimension and record the new
     * space in the meta table. The rebuilt table starts empty.
     */
    private suspend fun rebuildSpace(driver: SqlDriver, model: String, dims: Int) {
        // The drop must come first, because vec0's column width is fixed at creation. The new
        // table is empty until rows are upserted again.
        driver.execute(null, "DROP TABLE IF EXISTS $VEC_TABLE", 0).await()
        driver.execute(
            identifier = null,
            sql = "CREATE VIRTUAL TABLE $VEC_TABLE USING vec0(" +
                    "embedding float[$dims] distance_metric=cosine)",
            parameters = 0,
        ).await()
        // The meta row is written only after the CREATE succeeds. If this insert fails, meta no
        // longer matches, so the next ensureSpace rebuilds again.
        driver.execute(
            identifier = null,
            sql = "INSERT OR REPLACE INTO $META_TABLE(id, model, dims) VALUES (1, ?, ?)",
            parameters = 2,
        ) {
            // The single meta row always uses id 1, which is what readMeta selects.
            bindString(0, model)
            bindLong(1, dims.toLong())
        }.await()
        Logger.i("VectorIndex", "Rebuilt $VEC_TABLE for $model (${dims}d, cosine) — backfill pending")
    }

    /** One ANN hit, pre-joined to chunk location + file identity. */
    @StabilityInferred(parameters = 1)
    data class VecHit(
        val chunkId: Long,
        /** Cosine SIMILARITY (1 − distance). */
        val cosine: Double,
        val startLine: Long,
        val endLine: Long,
        val snippet: String,
        val fullPath: String,
        val relativePath: String,
        val language: String?,
    )

    companion object {
        const val VEC_TABLE = "chunk_vec"
        const val META_TABLE = "chunk_vec_meta"

        /**
         * A vec0 float[] column stores each dimension as a 4-byte float.
         */
        private const val BYTES_PER_FLOAT = 4

        /** KNN over-fetch factor before SQL filters apply (`knn.k = limit * OVERFETCH`). */
        private const val OVERFETCH = 4L

        /** Upper bound for the KNN `k` bind. */
        private const val MAX_K = 512L
    }
}
