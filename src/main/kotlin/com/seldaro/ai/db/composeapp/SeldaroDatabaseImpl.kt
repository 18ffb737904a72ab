/*
 * Gives SeldaroDatabase its schema and a driver-backed implementation through SQLDelight's
 * suspending API. Schema reads one SQL resource, drops its comment lines and splits it into
 * statements. Create and migrate both run all of those statements in order. Migrate then removes
 * duplicate cross-references when it crosses version 15, and runs the AfterVersion callbacks in
 * the crossed range.
 */
package com.seldaro.ai.db.composeapp

import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.seldaro.ai.db.SeldaroAIQueries
import com.seldaro.ai.db.SeldaroDatabase
import kotlin.reflect.KClass

internal val KClass<SeldaroDatabase>.schema: SqlSchema<QueryResult.AsyncValue<Unit>>
  get() = SeldaroDatabaseImpl.Schema

internal fun KClass<SeldaroDatabase>.newInstance(driver: SqlDriver): SeldaroDatabase =
    SeldaroDatabaseImpl(driver)

private class SeldaroDatabaseImpl(
  driver: SqlDriver,
) : SuspendingTransacterImpl(driver), SeldaroDatabase {
  override val seldaroAIQueries: SeldaroAIQueries = SeldaroAIQueries(driver)

  /**
   * The tables of `SeldaroDatabase.sql` (a resource beside this package's classes). Version 15 is
   * the cross-reference dedup; migrating from below it keeps one row per file, symbol and line.
   */
  object Schema : SqlSchema<QueryResult.AsyncValue<Unit>> {
    override val version: Long
      get() = 15

    private val statements: List<String> by lazy {
      // The !! makes a missing resource fail with a NullPointerException the first time the
      // statements are needed.
      val text = SeldaroDatabase::class.java.getResource("SeldaroDatabase.sql")!!.readText()
      // Example: "A;\n-- note\nB;" loses the comment line and splits into "A" and "B;", and the
      // trailing semicolon is stripped, giving ["A", "B"]. A semicolon not followed by a line
      // break does not split.
      text.lines().filterNot { it.trimStart().startsWith("--") }.joinToString("\n")
          .split(Regex(";\\s*\\n")).map { it.trim().removeSuffix(";") }.filter { it.isNotEmpty() }
    }

    override fun create(driver: SqlDriver): QueryResult.AsyncValue<Unit> = QueryResult.AsyncValue {
      statements.forEach { driver.execute(null, it, 0).await() }
    }

    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.AsyncValue<Unit> = QueryResult.AsyncValue {
      // Every statement is CREATE ... IF NOT EXISTS, so this adds what an older file lacks.
      statements.forEach { driver.execute(null, it, 0).await() }
      // Migrating from 14 to 15 runs the dedup, while migrating from 15 to 16 skips it; it runs
      // after the statements above, so the table exists.
      if (oldVersion < 15 && newVersion >= 15) {
        driver.execute(
          null,
          "DELETE FROM cross_references WHERE id NOT IN " +
            "(SELECT MIN(id) FROM cross_references GROUP BY referencingFileId, symbolId, lineNumber)",
          0,
        ).await()
      }
      // The range excludes newVersion: migrating from 13 to 15 runs the callbacks for 13 and then
      // 14, in ascending order, after the schema statements and the dedup.
      callbacks.filter { it.afterVersion in oldVersion until newVersion }
        .sortedBy { it.afterVersion }
        .forEach { it.block(driver) }
    }
  }
}
