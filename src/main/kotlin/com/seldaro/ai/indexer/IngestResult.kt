/*
 * Ingest outcome: commit SHA, created entity and relation counts, and a nullable skipped value.
 */
package com.seldaro.ai.indexer

data class IngestResult(
    val commitSha: String,
    val entitiesCreated: Int,
    val relationsCreated: Int,
    val skipped: String?
)
