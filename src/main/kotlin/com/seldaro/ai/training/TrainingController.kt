package com.seldaro.ai.training

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * The single training facade: discovery, jobs, runtime setup, models,
 * datasets and feedback.
 */
interface TrainingController {

    /**
     * Being a StateFlow, this always holds a value, and each new collector gets the latest mode
     * first.
     */
    val mode: StateFlow<ControllerMode>

    /** Job summaries, observed continuously. */
    val jobs: StateFlow<List<TrainingJobSummary>>

    // ---- discovery ----
    suspend fun capabilities(refresh: Boolean = false): CapabilityReport
    /**
     * Returns a non-null String, while TrainerRuntime.specSchemaJson is the runtime-side source of
     * the spec schema.
     */
    suspend fun schemaJson(): String
    /**
     * Returns a non-null String, unlike TrainerRuntime.specExample, which is nullable for an
     * unknown name.
     */
    suspend fun exampleJson(name: String): String?
    suspend fun validate(specJson: String, plan: Boolean = false): ValidationReport

    /**
     * Free-form dataset identification, separate from the [validate] schema
     * check. Returns the inferred dataset report.
     */
    suspend fun inspectDataset(request: InspectDatasetRequest): DatasetReport

    // ---- jobs ----
    suspend fun start(specJson: String, idempotencyKey: String? = null, submittedBy: String = "ui"): StartResult
    suspend fun get(jobId: String): TrainingJobDetail
    /**
     * A one-shot read, defaulting to an empty JobFilter(); the jobs StateFlow gives the same
     * summaries continuously instead.
     */
    suspend fun list(filter: JobFilter = JobFilter()): List<TrainingJobSummary>

    /**
     * Event stream for [jobId], starting after [afterSeq].
     */
    fun events(jobId: String, afterSeq: Long = 0): Flow<TrainerEvent>

    /**
     * Cursor poll: returns up to [max] events after [afterSeq], waiting at most
     * [waitMillis].
     */
    suspend fun eventsPage(
        jobId: String,
        afterSeq: Long,
        waitMillis: Long,
        max: Int,
    ): EventsPage

    /**
     * Snapshots of the job's state as it changes.
     */
    fun observe(jobId: String): Flow<JobSnapshot>

    /**
     * Metric series after [afterStep], limited to [maxPoints].
     */
    suspend fun metrics(jobId: String, afterStep: Long = -1, maxPoints: Int = 500): MetricSeries

    /** Tail of the job's log, limited to [tail]. */
    suspend fun logs(jobId: String, tail: Int = 200): String

    /**
     * Defaults to a checkpoint stop with requestedBy "ui", matching start's submittedBy default,
     * and returns a JobState rather than a Boolean.
     */
    suspend fun cancel(jobId: String, mode: StopMode = StopMode.CHECKPOINT, requestedBy: String = "ui"): JobState

    /** Resume a job, optionally with [overrides]. */
    suspend fun resume(jobId: String, overrides: ResumeOverrides? = null): StartResult

    /** Retry only registration. */
    suspend fun retryRegistration(jobId: String): JobState

    /** Retry only export. */
    suspend fun retryExport(jobId: String): StartResult

    suspend fun delete(jobId: String): Boolean

    // ---- runtime / composite setup ----
    /**
     * Provision/check the on-device runtime.
     */
    suspend fun setupRuntime(profile: String? = null, buildLlamaCpp: Boolean = false): StartResult

    /**
     * Import a local model; returns the import job handle.
     */
    suspend fun importModel(request: ModelImportRequest): StartResult

    /**
     * Convert a model; returns the conversion job handle.
     */
    suspend fun convertModel(request: ConvertModelRequest): StartResult

    /**
     * Delete a model or adapter artifact by [modelId].
     */
    suspend fun removeModel(modelId: String): RemoveOutcome

    // ---- datasets ----
    /** Register a dataset provided as a host filesystem path. */
    suspend fun addDatasetFromPath(hostPath: String, formatHint: String? = null): DatasetInfo

    /** Create a dataset from streamed bytes with the declared hash and length. */
    suspend fun putDataset(
        name: String,
        bytes: Flow<ByteArray>,
        declaredSha256: String?,
        declaredLength: Long,
    ): DatasetInfo

    /** Compose datasets. */
    suspend fun composeDataset(request: ComposeDatasetRequest): DatasetInfo

    /** Dataset registry view. */
    suspend fun datasets(): List<DatasetInfo>

    // ---- compare + feedback ----
    suspend fun compare(request: CompareRequest): StartResult
    suspend fun recordFeedback(sample: ModelTestSample): Long
    suspend fun feedback(modelId: String): List<ModelTestSample>

    /**
     * Suspends until shutdown completes, taking a drain budget in milliseconds.
     */
    suspend fun shutdown(drainMillis: Long)
}
