package com.seldaro.ai.training

/**
 * Persistence port for training jobs, their attempts, metrics and datasets.
 */
interface TrainingJobStore {
    // ---- jobs ----
    suspend fun insert(job: TrainingJobRecord)
    suspend fun get(id: String): TrainingJobRecord?
    /**
     * The mutate function maps the current record to its replacement, and the updated record is
     * returned.
     */
    suspend fun update(id: String, mutate: (TrainingJobRecord) -> TrainingJobRecord): TrainingJobRecord?
    suspend fun list(filter: JobFilter): List<TrainingJobRecord>
    /**
     * Returns null when no job with this key exists since sinceMillis.
     */
    suspend fun findByIdempotencyKey(key: String, sinceMillis: Long): TrainingJobRecord?

    // ---- attempts ----
    suspend fun upsertAttempt(a: TrainingAttemptRecord)
    suspend fun attempts(jobId: String): List<TrainingAttemptRecord>

    // ---- metrics ----
    suspend fun appendMetrics(rows: List<TrainingMetricRow>)
    /** Metric rows of [jobId] after [afterStep]. */
    suspend fun metrics(jobId: String, afterStep: Long): List<TrainingMetricRow>

    // ---- datasets ----
    suspend fun upsertDataset(d: DatasetInfo)
    /**
     * Returns null when there is no dataset with this id.
     */
    suspend fun dataset(id: String): DatasetInfo?
    suspend fun datasets(): List<DatasetInfo>
}
