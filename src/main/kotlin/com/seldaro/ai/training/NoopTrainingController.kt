/*
 * Stands in for a training controller when training cannot run. Every suspend operation throws the
 * same TrainingException from one helper, while the two state flows publish a fixed UNAVAILABLE
 * mode and an empty job list, so observers see a steady value instead of an error. The event and
 * snapshot streams fail only once collected, and shutdown does nothing, so it can be called at any
 * time.
 */
package com.seldaro.ai.training

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow

/** Fail-closed controller: every operation except [shutdown] throws a `training_unavailable`
 *  failure carrying [reason]. */
internal class NoopTrainingController(private val reason: String) : TrainingController {
    /**
     * Declared as Nothing, so one call satisfies every return type below. Each call builds a new
     * exception with the constructor's reason, the remedy looked up for the same
     * training_unavailable code, and status 503.
     */
    private fun unavailable(): Nothing = throw TrainingException(
        "training_unavailable",
        reason,
        FailureCodes.remedy("training_unavailable"),
        false,
        status = 503,
    )
    /**
     * This is a read-only view of a flow that nothing updates, so collectors receive UNAVAILABLE
     * once and then keep waiting.
     */
    override val mode: StateFlow<ControllerMode> = MutableStateFlow(ControllerMode.UNAVAILABLE).asStateFlow()
    /**
     * Likewise fixed at an empty list; reading it never throws, unlike list().
     */
    override val jobs: StateFlow<List<TrainingJobSummary>> = MutableStateFlow<List<TrainingJobSummary>>(emptyList()).asStateFlow()

    override suspend fun capabilities(refresh: Boolean): CapabilityReport = unavailable()

    override suspend fun schemaJson(): String = unavailable()
    /**
     * Throws rather than returning null, so callers cannot mistake the outage for a missing
     * example.
     */
    override suspend fun exampleJson(name: String): String? = unavailable()
    override suspend fun validate(specJson: String, plan: Boolean): ValidationReport = unavailable()

    override suspend fun inspectDataset(request: InspectDatasetRequest): DatasetReport = unavailable()

    override suspend fun start(specJson: String, idempotencyKey: String?, submittedBy: String): StartResult = unavailable()

    override suspend fun get(jobId: String): TrainingJobDetail = unavailable()

    override suspend fun list(filter: JobFilter): List<TrainingJobSummary> = unavailable()

    /**
     * flow { } is cold, so events() itself returns normally and the exception is raised only when
     * a collector starts, inside the collecting coroutine.
     */
    override fun events(jobId: String, afterSeq: Long): Flow<TrainerEvent> = flow { unavailable() }

    override suspend fun eventsPage(
        jobId: String,
        afterSeq: Long,
        waitMillis: Long,
        max: Int,
    ): EventsPage = unavailable()

    /**
     * Same deferred failure as events: it fails on first collection, not on the call.
     */
    override fun observe(jobId: String): Flow<JobSnapshot> = flow { unavailable() }

    override suspend fun metrics(jobId: String, afterStep: Long, maxPoints: Int): MetricSeries = unavailable()

    override suspend fun logs(jobId: String, tail: Int): String = unavailable()

    override suspend fun cancel(jobId: String, mode: StopMode, requestedBy: String): JobState = unavailable()

    override suspend fun resume(jobId: String, overrides: ResumeOverrides?): StartResult = unavailable()

    override suspend fun retryRegistration(jobId: String): JobState = unavailable()

    override suspend fun retryExport(jobId: String): StartResult = unavailable()

    override suspend fun delete(jobId: String): Boolean = unavailable()

    override suspend fun setupRuntime(profile: String?, buildLlamaCpp: Boolean): StartResult = unavailable()

    override suspend fun importModel(request: ModelImportRequest): StartResult = unavailable()

    override suspend fun convertModel(request: ConvertModelRequest): StartResult = unavailable()

    override suspend fun removeModel(modelId: String): RemoveOutcome = unavailable()

    override suspend fun addDatasetFromPath(hostPath: String, formatHint: String?): DatasetInfo = unavailable()

    override suspend fun putDataset(
        name: String,
        bytes: Flow<ByteArray>,
        declaredSha256: String?,
        declaredLength: Long,
    ): DatasetInfo = unavailable()

    override suspend fun composeDataset(request: ComposeDatasetRequest): DatasetInfo = unavailable()

    override suspend fun datasets(): List<DatasetInfo> = unavailable()

    override suspend fun compare(request: CompareRequest): StartResult = unavailable()

    override suspend fun recordFeedback(sample: ModelTestSample): Long = unavailable()

    override suspend fun feedback(modelId: String): List<ModelTestSample> = unavailable()

    /**
     * Returns at once whatever drainMillis is, so teardown code can call it without handling the
     * failure the other operations raise.
     */
    override suspend fun shutdown(drainMillis: Long) {
        // Nothing to shut down.
    }
}
