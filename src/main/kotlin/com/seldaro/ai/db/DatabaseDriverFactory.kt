package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.synchronous
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.seldaro.ai.platform.AppDirs
import com.seldaro.ai.platform.Logger
import java.io.File

/**
 * Desktop (JVM) SQLDelight driver factory.
 *
 * Behavior:
 *  - Stores the database at `AppDirs.home()/index.db`.
 *  - Fails if the app directory cannot be resolved or is not writable.
 *  - Creates the schema if the DB is new, otherwise runs migrations.
 *  - Throws [DatabaseInitException] on initialization errors.
 *
 * Notes:
 *  - Migration versioning is tracked in SQLite `PRAGMA user_version`.
 *  - Schema version must match SQLDelight's schema object (`SeldaroDatabase.Schema.version`).
 */
class DatabaseDriverFactory {

    fun createDriver(): SqlDriver {
        val appDir = try {
            AppDirs.home()
        } catch (t: Throwable) {
            Logger.e("DatabaseDriverFactory", "Failed to create app dir for DB", t)
            throw DatabaseInitException("Failed to create app dir for DB", t)
        }

        // Make sure we can write.
        if (!appDir.canWrite()) {
            val msg = "App dir is not writable: ${appDir.absolutePath}"
            Logger.e("DatabaseDriverFactory", msg)
            throw DatabaseInitException(msg)
        }

        val dbFile = File(appDir, "index.db")
        // Checked before the driver opens the file, because opening an SQLite path creates the
        // file, and a check made afterwards would always see it as existing.
        val dbExists = dbFile.exists()

        val driver: JdbcSqliteDriver = try {
            // The driver opens a connection per thread; busy_timeout is a per-connection setting, so each gets it.
            JdbcSqliteDriver("jdbc:sqlite:${dbFile.absolutePath}", java.util.Properties().apply { put("busy_timeout", "5000") })
        } catch (t: Throwable) {
            Logger.e("DatabaseDriverFactory", "Failed to open JdbcSqliteDriver at ${dbFile.absolutePath}", t)
            throw DatabaseInitException("Failed to open SQLite driver at ${dbFile.absolutePath}", t)
        }

        // ---------------------------
        // Desktop-side SQLite hardening / perf
        // ---------------------------
        try {
            // Reduce writer contention
            driver.execute(null, "PRAGMA journal_mode = WAL", 0)

            // WAL-safe durability
            driver.execute(null, "PRAGMA synchronous = NORMAL", 0)

            // Fail fast instead of hanging under lock (5s)
            driver.execute(null, "PRAGMA busy_timeout = 5000", 0)
        } catch (t: Throwable) {
            Logger.w("DatabaseDriverFactory", "Failed to apply desktop DB PRAGMAs (journal_mode/synchronous/busy_timeout)", t)
        }

        // ---------------------------
        // Schema + migrations
        // ---------------------------
        val schema = try {
            // Wraps the generated schema for blocking calls on this synchronous JDBC driver.
            SeldaroDatabase.Schema.synchronous()
        } catch (t: Throwable) {
            Logger.e("DatabaseDriverFactory", "Failed to resolve SeldaroDatabase schema", t)
            throw DatabaseInitException("Failed to resolve SeldaroDatabase schema", t)
        }

        try {
            if (!dbExists) {
                // Fresh schema create
                schema.create(driver)
                // Stamping the fresh database with the current version makes the next launch
                // compare equal and skip migration. Left at 0, it would rerun every migration step
                // over the new schema.
                driver.execute(null, "PRAGMA user_version = ${schema.version}", 0)
                Logger.i("DatabaseDriverFactory", "Created new DB at ${dbFile.absolutePath} (schema v${schema.version})")
            } else {
                // Existing DB: check user_version
                val currentVersionQr = driver.executeQuery(
                    identifier = null,
                    sql = "PRAGMA user_version",
                    mapper = { cursor: SqlCursor ->
                        // PRAGMA returns a single INTEGER value
                        cursor.next()
                        val v = cursor.getLong(0)
                        QueryResult.Value(v ?: 0L)
                    },
                    parameters = 0
                )

                val currentVersion = currentVersionQr.value

                // Equal versions fall through with no work.
                if (currentVersion < schema.version) {
                    Logger.i("DatabaseDriverFactory", "Migrating DB from v$currentVersion to v${schema.version}")
                    // Honor SQLDelight migration steps (incremental if available)
                    schema.migrate(driver, currentVersion, schema.version)

                    // persist new version
                    driver.execute(null, "PRAGMA user_version = ${schema.version}", 0)

                    // Databases older than v15 go through the cross-reference dedup; VACUUM
                    // rebuilds the file so the freed pages are actually returned to disk.
                    if (currentVersion < 15L) {
                        // The new version is already saved at this point, so a failed VACUUM is
                        // not retried on later launches. The database stays usable, only larger on
                        // disk.
                        try {
                            Logger.i("DatabaseDriverFactory", "Reclaiming space after cross-reference dedup (VACUUM) \u2014 may take a while")
                            driver.execute(null, "VACUUM", 0)
                            Logger.i("DatabaseDriverFactory", "VACUUM complete")
                        } catch (t: Throwable) {
                            Logger.w("DatabaseDriverFactory", "VACUUM after cross-reference dedup failed (non-fatal)", t)
                        }
                    }

                } else if (currentVersion > schema.version) {
                    // A newer database is left untouched, and `user_version` is not lowered.
                    Logger.w("DatabaseDriverFactory", "DB user_version ($currentVersion) is newer than app schema (${schema.version}); continuing read-write but downgrade migrations are not supported.")
                    // We keep the DB as-is; opening might still succeed depending on changes.
                }
            }
        } catch (t: Throwable) {
            Logger.e("DatabaseDriverFactory", "Failed to create or migrate schema for ${dbFile.absolutePath}", t)
            try {
                // The half-initialized driver is closed so the file handle is not leaked. A close
                // error is only logged, so the original migration error is the one rethrown.
                driver.close()
            } catch (closeErr: Throwable) {
                Logger.w("DatabaseDriverFactory", "Failed to close driver after init failure", closeErr)
            }
            throw DatabaseInitException("Failed to create or migrate schema", t)
        }

        // The caller owns the returned driver and must close it.
        return driver
    }
}
