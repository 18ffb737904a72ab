/*
 * Declares the database entry point, a suspending transacter that exposes the generated queries;
 * the companion builds instances from a driver, lists table names and supplies the asynchronous
 * schema.
 */
package com.seldaro.ai.db

import app.cash.sqldelight.SuspendingTransacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.seldaro.ai.db.composeapp.getSchema
import com.seldaro.ai.db.composeapp.newInstance

public interface SeldaroDatabase : SuspendingTransacter {
  public val seldaroAIQueries: SeldaroAIQueries

  public companion object {
    /**
     * Lets callers write SeldaroDatabase(driver) to get an implementation bound to that driver.
     */
    public operator fun invoke(driver: SqlDriver): SeldaroDatabase =
        newInstance(SeldaroDatabase::class, driver)

    /**
     * Lists all 21 table names in alphabetical order.
     */
    public fun allTableNames(): List<String> = listOf(
        "agent_runs",
        "ai_model_calls",
        "call_edges",
        "chunk_embeddings",
        "chunks",
        "conversation_messages",
        "conversations",
        "cross_references",
        "directories",
        "file_dependencies",
        "file_metrics",
        "files",
        "imports",
        "kg_entities",
        "kg_relations",
        "knowledge_sync_state",
        "mcp_tool_calls",
        "message_embeddings",
        "message_images",
        "symbols",
        "type_relations",
    )

    /**
     * A getter, so each read calls getSchema again; its operations yield QueryResult.AsyncValue
     * results.
     */
    public val schema: SqlSchema<QueryResult.AsyncValue<Unit>>
      get() = getSchema(SeldaroDatabase::class)
  }
}
