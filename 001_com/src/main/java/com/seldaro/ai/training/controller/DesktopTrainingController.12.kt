package com.seldaro.ai.training.controller

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.ai.training.CompareRequest
import com.seldaro.ai.training.ConvertModelRequest
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.StopMode
import com.seldaro.ai.training.TrainingController
import kotlin.io.path.createDirectories
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@StabilityInferred(parameters = 0)
class DesktopTrainingController(
    private val layout: TrainingLayout,
) : TrainingController {

    // The in-process engine this controller owns, or null when none runs here.
    @Volatile
    private var engine: JobEngine? = null

    override suspend fun convertModel(request: ConvertModelRequest): StartResult =
        jobCreating(
            "use `seldaro model convert ${request.modelId}`, start the app, or run `seldaro serve`",
            { engine -> JobFactory(engine).convertModel(request) },
            { remote -> remote.convertModel(request) },
        )

    override suspend fun compare(request: CompareRequest): StartResult =
        jobCreating(
            "use `seldaro model compare ${request.model}`, start the app, or run `seldaro serve`",
            { engine -> JobFactory(engine).compare(request) },
            { remote -> remote.compare(request) },
        )

    override suspend fun cancel(jobId: String, mode: StopMode, requestedBy: String) =
        routed { route ->
            when (route) {
                is Route.Local -> cancelLocal(route.engine, jobId, mode, requestedBy)
                is Route.Forward -> route.remote.cancel(jobId, mode, requestedBy)
                // Another process owns the engine: leave a stop file for it unless the
                // job is already settled or finalizing.
                is Route.ForegroundElsewhere -> {
                    val live = requireJob(jobId)
                    // A settled or finalizing job gets no stop file, so a late cancel leaves its
                    // outcome unchanged.
                    if (!live.settled && live.state != JobState.FINALIZING) {
                        writeStopFile(jobId, mode, requestedBy)
                    }
                    // The state returned is the one read before the owning process picks up the
                    // stop file, so callers see the pre-cancel state.
                    live.state
                }
                // No engine anywhere: a settled job is returned as is, otherwise the
                // cancel runs under a foreground owner taken in this process.
                Route.NoOwner -> {
                    val live = requireJob(jobId)
                    if (live.settled) live.state
                    else withForegroundOwner("train cancel") {
                        cancelLocal(it, jobId, mode, requestedBy)
                    }
                }
            }
        }.also { markDirty() }

    suspend fun cancelLocal(
        engine: JobEngine,
        jobId: String,
        mode: StopMode,
        requestedBy: String,
    ): JobState {
        val live = requireJob(jobId)
        // Settled or finalizing jobs skip engine.cancel and keep their state, so repeating a
        // cancel does nothing.
        if (live.settled || live.state == JobState.FINALIZING) return live.state
        return engine.cancel(jobId, mode, requestedBy)
    }

    // Leaves a stop request in the job's run directory for the process that runs its engine.
    private suspend fun writeStopFile(
        jobId: String,
        mode: StopMode,
        requestedBy: String,
    ) {
        val run = layout.run(jobId)
        // File work runs on the IO dispatcher so the calling coroutine's thread is not blocked.
        withContext(Dispatchers.IO) {
            // The run directory may not exist yet, and the write needs it.
            run.dir.createDirectories()
            val request = StopRequestFile(
                mode = mode,
                requestedBy = requestedBy,
                requestedAtMs = System.currentTimeMillis(),
            )
            // An atomic write means the owning process never reads a half-written stop request.
            run.stopRequest.writeUtf8Atomic(TrainingJson.encode(request))
        }
    }

    override suspend fun delete(jobId: String) = routed { route ->
        when (route) {
            is Route.Local -> {
                // A foreground owner in this process also blocks deletion here, reported as owned
                // by this process.
                if (route.foreground) throw ownerElsewhere(foregroundSelf())
                JobFactory(route.engine).delete(jobId)
            }
            is Route.Forward -> route.remote.delete(jobId)
            is Route.ForegroundElsewhere -> throw ownerElsewhere(route.owner)
            // Engine off: the job must exist, then it is deleted under a foreground
            // owner taken in this process.
            Route.NoOwner -> {
                requireJob(jobId)
                withForegroundOwner("train delete") { JobFactory(it).delete(jobId) }
            }
        }
    }.also { markDirty() }
}
