/*
 * Defines the database entry point: a driver-backed instance that exposes one query object, runs
 * transactions as suspending calls, carries an asynchronous schema and lists its tables by name.
 */
package com.seldaro.ai.db

import app.cash.sqldelight.SuspendingTransacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.seldaro.ai.db.composeapp.newInstance
import com.seldaro.ai.db.composeapp.schema

interface SeldaroDatabase : SuspendingTransacter {
    val seldaroAIQueries: SeldaroAIQueries

    companion object {
        /**
         * Schema operations yield AsyncValue results, so creating or migrating tables has to be
         * awaited before any query runs.
         */
        val Schema: SqlSchema<QueryResult.AsyncValue<Unit>>
            get() = SeldaroDatabase::class.schema

        /**
         * Lets callers write SeldaroDatabase(driver); the instance comes from the imported
         * newInstance extension.
         */
        operator fun invoke(driver: SqlDriver): SeldaroDatabase =
            SeldaroDatabase::class.newInstance(driver)

        /**
         * Builds a new list of 27 names in alphabetical order on each call; it is fixed in code
         * rather than read through the driver, so a new table is missing here until it is added.
         */
        fun allTableNames(): List<String> =
            listOf(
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
            	"local_model_lineage",
            	"mcp_tool_calls",
            	"message_embeddings",
            	"message_images",
            	"model_test_samples",
            	"symbols",
            	"training_attempts",
            	"training_datasets",
            	"training_jobs",
            	"training_metrics",
            	"type_relations",
            )
    }
}
