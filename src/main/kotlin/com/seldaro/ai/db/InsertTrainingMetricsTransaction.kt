/*
 * Writes a batch of training metric rows through the repository's query object, issuing one insert
 * per row inside a SQLDelight suspending transaction.
 */
package com.seldaro.ai.db

import app.cash.sqldelight.SuspendingTransactionWithoutReturn
import com.seldaro.ai.training.TrainingMetricRow

/**
 * Can only be called from within a transaction block because the receiver is the transaction
 * scope; an empty list inserts nothing.
 */
internal suspend fun SuspendingTransactionWithoutReturn.insertTrainingMetrics(
        repo: AppDataRepositoryImpl,
        rows: List<TrainingMetricRow>
    ) {
        // Rows are inserted in list order; attempt and step are converted with toLong for the
        // query, and every other field is passed through unchanged.
        rows.forEach { row ->
            repo.q.insertTrainingMetric(
                job_id = row.jobId,
                attempt = row.attempt.toLong(),
                step = row.step.toLong(),
                kind = row.kind,
                loss = row.loss,
                lr = row.lr,
                grad_norm = row.gradNorm,
                tokens_seen = row.tokensSeen,
                tok_per_sec = row.tokPerSec,
                peak_mem_bytes = row.peakMemBytes,
                created_at = row.createdAt,
            )
        }
    }
