package com.seldaro.ai.db

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.async.coroutines.synchronous
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.seldaro.ai.platform.Logger
import java.io.File

/**
 * Creates a SQLDelight JDBC sqlite driver at `<user.home>/.seldaro-ai/index.db`
 * and ensures the schema is up-to-date via [SqlSchema.create]/[SqlSchema.migrate].
 *
 * **Connection tuning.** Before the schema handshake, [createDriver] runs
 * `PRAGMA journal_mode = WAL`, `synchronous = NORMAL` and `busy_timeout = 5000`
 * against the new driver. All three PRAGMAs are best-effort: failure is logged and
 * the driver keeps going.
 *
 * **Schema-version handshake.** The schema version is tracked in `PRAGMA user_version`:
 *
 * - **DB file did not exist or holds no tables**: run `schema.create(driver)` and record the
 *   schema version in one transaction.
 * - **`user_version < schema.version`**: run `schema.migrate(...)` and record the new version.
 * - **`user_version > schema.version`**: log a warning and continue; downgrades are not supported.
 *
 * **Write probe.** Before any DDL runs we verify the app directory is writable and
 * throw a clear error otherwise.
 *
 * **Post-migration vacuum.** When the on-disk `user_version` was below
 * [CROSS_REFERENCE_DEDUP_SCHEMA_VERSION] before migrating, a one-time `VACUUM` is run
 * afterwards to reclaim the space freed by the cross-reference dedup.
 *
 * **Errors.** Failures while creating the directory, opening the driver, resolving the
 * schema or creating/migrating it are wrapped in a [DatabaseInitException].
 */
actual class DatabaseDriverFactory {
    actual fun createDriver(): SqlDriver {
        // Resolve the on-disk DB directory (~/.seldaro-ai), creating it if needed.
        val appDir = runCatching {
            // The mkdirs() result is ignored, since it is false when the directory exists; the
            // canWrite check below catches real failures.
            File(System.getProperty("user.home"), ".seldaro-ai").apply { mkdirs() }
        }.getOrElse {
            Logger.e(TAG, "Failed to create app dir for DB", it)
            throw DatabaseInitException("Failed to create app dir for DB", it)
        }
        // Checked before SQLite touches the file, so a read-only home gives this message instead
        // of a driver error.
        if (!appDir.canWrite()) {
            val msg = "App dir is not writable: ${appDir.absolutePath}"
            Logger.e(TAG, msg)
            throw DatabaseInitException(msg)
        }
        val dbFile = File(appDir, "index.db")
        val dbExists = dbFile.exists()

        val driver: JdbcSqliteDriver = try {
            JdbcSqliteDriver("jdbc:sqlite:${dbFile.absolutePath}")
        } catch (t: Throwable) {
            Logger.e(TAG, "Failed to open JdbcSqliteDriver at ${dbFile.absolutePath}", t)
            throw DatabaseInitException(
                "Failed to open SQLite driver at ${dbFile.absolutePath}", t,
            )
        }

        // Enable WAL mode + NORMAL sync + busy timeout (see KDoc above).
        // Best-effort: a failure is logged and initialisation continues.
        try {
            driver.execute(null, "PRAGMA journal_mode = WAL", 0)
            driver.execute(null, "PRAGMA synchronous = NORMAL", 0)
            // The value is milliseconds: a locked DB is waited on for up to 5 seconds before
            // failing with SQLITE_BUSY.
            driver.execute(null, "PRAGMA busy_timeout = 5000", 0)
        } catch (t: Throwable) {
            Logger.w(TAG, "Failed to apply desktop DB PRAGMAs (journal_mode/synchronous/busy_timeout)", t)
        }
        val schema: SqlSchema<app.cash.sqldelight.db.QueryResult.Value<Unit>> = try {
            SeldaroDatabase.Schema.synchronous()
        } catch (t: Throwable) {
            Logger.e(TAG, "Failed to resolve SeldaroDatabase schema", t)
            throw DatabaseInitException("Failed to resolve SeldaroDatabase schema", t)
        }

        try {
            if (!dbExists || !hasTables(driver)) {
                // ── New DB — lay down the baseline.
                // A driver transaction keeps one connection; a bare BEGIN would end with its statement.
                object : TransacterImpl(driver) {}.transaction {
                    schema.create(driver)
                    driver.execute(null, "PRAGMA user_version = ${schema.version}", 0)
                }
                Logger.i(TAG, "Created new DB at ${dbFile.absolutePath} (schema v${schema.version})")
            } else {
                // ── DB already exists.
                // Read `user_version` so we know whether to migrate.
                val current = driver.executeQuery<Long>(
                    null,
                    "PRAGMA user_version",
                    { cursor ->
                        cursor.next()
                        // Null is treated as version 0, so the DB is migrated from the oldest
                        // version.
                        QueryResult.Value(cursor.getLong(0) ?: 0L)
                    },
                    0,
                ).value
                // Equal versions fall through with no migration and no write.
                if (current < schema.version.toLong()) {
                    // ── Forward migration, then record the new version.
                    Logger.i(TAG, "Migrating DB from v$current to v${schema.version}")
                    // For example, on-disk v12 gives true and v15 or later gives false, so VACUUM
                    // runs once.
                    val crossedCrossReferenceDedup = current < CROSS_REFERENCE_DEDUP_SCHEMA_VERSION
                    schema.migrate(driver, current, schema.version)
                    // Recorded before VACUUM, so a slow or failed VACUUM never causes the
                    // migration to rerun.
                    driver.execute(null, "PRAGMA user_version = ${schema.version}", 0)

                    // Only reclaim pages on the launch that first crosses v15.
                    if (crossedCrossReferenceDedup) {
                        // Caught separately so a failed VACUUM does not turn a finished migration
                        // into a DatabaseInitException.
                        try {
                            Logger.i(
                                TAG,
                                "Reclaiming space after cross-reference dedup (VACUUM) — may take a while",
                            )
                            driver.execute(null, "VACUUM", 0)
                            Logger.i(TAG, "VACUUM complete")
                        } catch (t: Throwable) {
                            Logger.w(TAG, "VACUUM after cross-reference dedup failed (non-fatal)", t)
                        }
                    }
                } else if (current > schema.version.toLong()) {
                    // The on-disk schema is newer than this build — log it and continue.
                    Logger.w(TAG, "DB user_version ($current) is newer than app schema (${schema.version}); " +
                            "continuing read-write but downgrade migrations are not supported.")
                }
            }
        } catch (t: Throwable) {
            Logger.e(TAG, "Failed to create or migrate schema for ${dbFile.absolutePath}", t)
            // Release the driver so no half-open handle is left behind on failure.
            try {
                // Close failures are only logged, so the original schema error is the one
                // rethrown.
                driver.close()
            } catch (closeErr: Throwable) {
                Logger.w(TAG, "Failed to close driver after init failure", closeErr)
            }
            throw DatabaseInitException("Failed to create or migrate schema", t)
        }
        return driver
    }

    private fun hasTables(driver: SqlDriver): Boolean = driver.executeQuery<Boolean>(
        null,
        "SELECT count(*) FROM sqlite_master WHERE type = 'table'",
        { cursor ->
            cursor.next()
            QueryResult.Value((cursor.getLong(0) ?: 0L) > 0L)
        },
        0,
    ).value
}
