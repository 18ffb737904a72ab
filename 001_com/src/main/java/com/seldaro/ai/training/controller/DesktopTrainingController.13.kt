package com.seldaro.ai.training.controller

import com.seldaro.ai.engine.inference.InferenceRouter
import com.seldaro.ai.engine.registry.LocalModelRegistry
import com.seldaro.ai.training.ComposeDatasetRequest
import com.seldaro.ai.training.DatasetInfo
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.RemoveOutcome
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.TrainingJobRecord
import com.seldaro.ai.training.TrainingJobStore
import kotlinx.coroutines.flow.Flow

// This file shows part of the class DesktopTrainingController: the suspend calls that forward
// dataset, model and feedback work, and the hooks that follow a training job.
// Members the rest of the class declares, used here:
//   private suspend fun <T> jobless(forward: suspend (RemoteTrainingController) -> T, local: suspend () -> T): T
//   private suspend fun settled(jobId: String): Boolean
//   private suspend fun ownerAlive(): Boolean
//   class ForegroundSession { val engine: JobEngine }
class DesktopTrainingController(
    internal val store: TrainingJobStore,
    internal val registry: LocalModelRegistry,
    private val inferenceRouter: InferenceRouter?,
    private val layout: TrainingLayout,
    private val datasetStore: DatasetStore,
) : TrainingController {

    @Volatile
    private var engine: JobEngine? = null

    @Volatile
    private var foreground: ForegroundSession? = null

    /**
     * Each call gives jobless a forwarding path through a RemoteTrainingController and a local
     * path; both take the same arguments.
     */
    override suspend fun removeModel(modelId: String): RemoveOutcome = jobless(
        { it.removeModel(modelId) },
        { ModelRemoval(registry, store, inferenceRouter, layout).remove(modelId) },
    )

    // ── Datasets ─────────────────────────────────────────────────

    override suspend fun addDatasetFromPath(hostPath: String, formatHint: String?): DatasetInfo = jobless(
        { it.addDatasetFromPath(hostPath, formatHint) },
        { datasetStore.addFromPath(hostPath, formatHint) },
    )

    override suspend fun putDataset(
        name: String,
        bytes: Flow<ByteArray>,
        declaredSha256: String?,
        declaredLength: Long,
    ): DatasetInfo = jobless(
        { it.putDataset(name, bytes, declaredSha256, declaredLength) },
        { datasetStore.put(name, bytes, declaredSha256, declaredLength) },
    )

    override suspend fun composeDataset(request: ComposeDatasetRequest): DatasetInfo = jobless(
        { remote -> remote.composeDataset(request) },
        { datasetStore.compose(request) },
    )

    override suspend fun recordFeedback(sample: ModelTestSample): Long = jobless(
        { it.recordFeedback(sample) },
        { feedbackLog.append(sample, null) },
    )


    // ── Job internals ────────────────────────────────────────────

    internal suspend fun requireJob(jobId: String): TrainingJobRecord =
        store.get(jobId)
            ?: throw TrainingException("job_not_found", "no job $jobId on this host", httpStatus = 404)

    internal fun hooksFor(jobId: String): EventReader.FollowHooks {
        // Read both volatile fields once, so every check and use below sees the same engine and
        // session even if another thread swaps them.
        val e = engine
        val fg = foreground
        // Identity match: only a session still driving the current engine gets session-bound
        // hooks.
        if (fg != null && e === fg.engine) return foregroundHooks(fg, jobId)
        return if (e != null) {
            // An engine runs here without a foreground session, so wakeups come from its log and
            // no owner liveness check is supplied.
            EventReader.FollowHooks(
                isSettled = { settled(jobId) },
                ownerAlive = null,
                liveWakeups = e.log.seqFlow(jobId),
            )
        } else {
            // With no engine in this process there are no live wakeups; followers depend on the
            // settled and owner checks.
            EventReader.FollowHooks(
                isSettled = { settled(jobId) },
                ownerAlive = { ownerAlive() },
            )
        }
    }

    /** Hooks backed by the engine of the foreground session. */
    private fun foregroundHooks(session: ForegroundSession, jobId: String) =
        EventReader.FollowHooks(
            isSettled = { settled(jobId) },
            ownerAlive = {
                if (foreground !== session) {
                    // A cleared or replaced session means this job's owner is gone, even if the
                    // stored state never reached INTERRUPTED.
                    false
                } else {
                    // The owner counts as alive unless the job was interrupted.
                    store.get(jobId)?.state != JobState.INTERRUPTED
                }
            },
            liveWakeups = session.engine.log.seqFlow(jobId),
        )
}
