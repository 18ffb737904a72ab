package com.seldaro.ai.training.store

import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.training.DatasetInfo
import com.seldaro.ai.training.JobFilter
import com.seldaro.ai.training.TrainingAttemptRecord
import com.seldaro.ai.training.TrainingJobRecord
import com.seldaro.ai.training.TrainingJobStore
import com.seldaro.ai.training.TrainingMetricRow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * [TrainingJobStore] backed by SQL tables through [AppDataRepository]. Job inserts, job updates and
 * attempt upserts are serialized by this instance's own [Mutex]; other calls go straight to the
 * repository.
 */
class SqlTrainingJobStore(
    private val repository: AppDataRepository,
) : TrainingJobStore {

    /**
     * This lock belongs to this instance only. Writes made through another store or directly on
     * the repository are not serialized against it.
     */
    private val writeLock = Mutex()

    override suspend fun insert(job: TrainingJobRecord): Unit {
        // Only the insert itself runs under the lock. The duplicate check below reads without it.
        val inserted = writeLock.withLock { repository.insertTrainingJob(job) }
        if (inserted) return
        // Not stored: either the id is a duplicate, or the repository does not persist training
        // jobs or the row was written by a newer version. Report which one.
        require(repository.selectTrainingJob(job.id) == null) { "job ${job.id} already exists" }
        // Reached when the insert reported false and no job with this id can be read back.
        error("job ${job.id} was not stored: this repository does not persist training jobs, " +
            "or the id belongs to a row written by a newer version")
    }

    override suspend fun get(id: String): TrainingJobRecord? =
        repository.selectTrainingJob(id)

    /**
     * Holding the lock keeps this update from interleaving with inserts and attempt upserts made
     * through this store.
     */
    override suspend fun update(id: String, mutate: (TrainingJobRecord) -> TrainingJobRecord): TrainingJobRecord? =
        writeLock.withLock { repository.updateTrainingJobAtomically(id, mutate) }

    override suspend fun list(filter: JobFilter): List<TrainingJobRecord> =
        repository.selectTrainingJobs(
            state = filter.state,
            kind = filter.kind,
            limit = filter.effectiveLimit.toLong(),
            beforeCreatedAt = filter.beforeCreatedAt,
        )

    override suspend fun findByIdempotencyKey(key: String, sinceMillis: Long): TrainingJobRecord? =
        repository.selectTrainingJobByIdempotencyKey(key, sinceMillis)

    override suspend fun upsertAttempt(a: TrainingAttemptRecord) {
        writeLock.withLock { repository.upsertTrainingAttempt(a) }
    }

    override suspend fun attempts(jobId: String): List<TrainingAttemptRecord> =
        repository.selectTrainingAttempts(jobId)

    override suspend fun appendMetrics(rows: List<TrainingMetricRow>) {
        // An empty batch skips the repository call.
        if (rows.isEmpty()) return
        repository.insertTrainingMetrics(rows)
    }

    override suspend fun metrics(jobId: String, afterStep: Long): List<TrainingMetricRow> =
        repository.selectTrainingMetrics(jobId, afterStep)

    override suspend fun upsertDataset(d: DatasetInfo) {
        repository.upsertTrainingDataset(d)
    }

    override suspend fun dataset(id: String): DatasetInfo? =
        repository.selectTrainingDataset(id)

    override suspend fun datasets(): List<DatasetInfo> =
        repository.selectTrainingDatasets()
}
