package com.seldaro.ai.db

import app.cash.sqldelight.SuspendingTransactionWithoutReturn

/**
 * All chunks share the caller's transaction; an empty id list issues no query.
 */
internal suspend fun SuspendingTransactionWithoutReturn.markTestSamplesExported(
        repo: AppDataRepositoryImpl,
        ids: List<Long>,
        datasetId: String
    ) {
        // Deduplicated ids are marked in chunks of 500 per query.
        ids.distinct().chunked(500).forEach { chunk ->
            repo.q.markTestSamplesExported(datasetId, chunk)
        }
    }
