/*
 * Keeps training jobs, attempts, metric rows and datasets in memory, with one coroutine Mutex
 * guarding every read and write so each store call is atomic. Jobs and datasets are keyed by id,
 * attempts by job id and attempt number, and metric rows take ids from a running counter.
 */
package com.seldaro.ai.training

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * In-memory [TrainingJobStore]. Thread-safe.
 */
class InMemoryTrainingJobStore : TrainingJobStore {
    /**
     * Mutex is not reentrant, so the update lambda, which runs while it is held, must not call
     * back into this store.
     */
    private val mutex = Mutex()
    private val jobs = LinkedHashMap<String, TrainingJobRecord>()
    private val attempts = LinkedHashMap<Pair<String, Int>, TrainingAttemptRecord>()
    private val metricRows = mutableListOf<TrainingMetricRow>()
    private val datasetRows = LinkedHashMap<String, DatasetInfo>()
    private var nextMetricId = 1L

    override suspend fun insert(job: TrainingJobRecord) = mutex.withLock {
        // A duplicate id throws IllegalArgumentException rather than overwriting the existing job.
        require(!jobs.containsKey(job.id)) { "job ${job.id} already exists" }
        jobs[job.id] = job
    }

    override suspend fun get(id: String) = mutex.withLock { jobs[id] }

    override suspend fun update(
        id: String,
        mutate: (TrainingJobRecord) -> TrainingJobRecord,
    ): TrainingJobRecord? = mutex.withLock {
        val current = jobs[id] ?: return@withLock null
        val next = mutate(current)
        // Keeps the map key matching the stored record's id.
        require(next.id == id) { "update must not change the job id" }
        jobs[id] = next
        next
    }

    override suspend fun list(filter: JobFilter): List<TrainingJobRecord> = mutex.withLock {
        // Newest first; equal createdAt falls back to id descending, and the limit applies only
        // after sorting.
        jobs.values.asSequence()
            .filter { filter.state == null || it.state == filter.state }
            .filter { filter.kind == null || it.kind == filter.kind }
            .filter { filter.beforeCreatedAt == null || it.createdAt < filter.beforeCreatedAt }
            .sortedWith(compareByDescending<TrainingJobRecord> { it.createdAt }.thenByDescending { it.id })
            .take(filter.effectiveLimit)
            .toList()
    }

    override suspend fun findByIdempotencyKey(key: String, sinceMillis: Long): TrainingJobRecord? = mutex.withLock {
        jobs.values.filter { it.idempotencyKey == key && it.createdAt >= sinceMillis }.maxByOrNull { it.createdAt }
    }

    override suspend fun upsertAttempt(a: TrainingAttemptRecord) = mutex.withLock {
        // Re-sending the same job and attempt number replaces the earlier record.
        attempts[a.jobId to a.attempt] = a
    }

    override suspend fun attempts(jobId: String): List<TrainingAttemptRecord> = mutex.withLock {
        attempts.values.filter { it.jobId == jobId }.sortedBy { it.attempt }
    }

    override suspend fun appendMetrics(rows: List<TrainingMetricRow>) = mutex.withLock {
        for (r in rows) {
            // Only id-less rows consume the counter: starting from 1, two such rows get ids 1 and
            // 2, leaving it at 3.
            val id = r.id ?: nextMetricId.also { nextMetricId++ }
            metricRows.add(r.copy(id = id))
        }
    }

    override suspend fun metrics(jobId: String, afterStep: Long): List<TrainingMetricRow> = mutex.withLock {
        // Strictly greater than afterStep, so passing the last step seen returns only newer rows.
        metricRows.filter { it.jobId == jobId && it.step > afterStep }
            .sortedWith(compareBy<TrainingMetricRow> { it.step }.thenBy { it.id ?: 0L })
    }

    override suspend fun upsertDataset(d: DatasetInfo) = mutex.withLock {
        datasetRows[d.id] = d
    }

    override suspend fun dataset(id: String) = mutex.withLock { datasetRows[id] }

    override suspend fun datasets(): List<DatasetInfo> = mutex.withLock {
        datasetRows.values.sortedByDescending { it.createdAt }
    }
}
