package com.seldaro.ai.training.controller

import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.training.CompareRequest
import com.seldaro.ai.training.ConvertModelRequest
import com.seldaro.ai.training.ModelImportRequest
import com.seldaro.ai.training.ResumeOverrides
import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.TrainerRuntime
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.remote.RemoteTrainingController

class DesktopTrainingController(
    private val runtime: TrainerRuntime,
    private val layout: TrainingLayout,
) : TrainingController {

    /** The embedded engine, if any; capability queries fall back to [runtime] while it is null. */
    @Volatile private var engine: JobEngine? = null

    /**
     * Local foreground path: runs the action through a [JobFactory] over the given engine, with
     * `controller = "cli"` for the factory calls that take one. Returns the new job's id and the
     * seq after which its events should be read.
     */
    private suspend fun performLocal(engine: JobEngine, action: ForegroundAction): Pair<String, Long> {
        // A new factory is built on each call over the engine passed in, not the engine field.
        val factory = JobFactory(engine)
        // Every action except Resume starts a fresh job, so its events are read from seq 0.
        return when (action) {
            is ForegroundAction.Setup -> factory.provision(action.profile, action.buildLlamaCpp, "cli")
                .let { it.jobId to 0L }
            is ForegroundAction.Start -> factory.train(action.specJson, action.idempotencyKey, action.submittedBy)
                .let { it.jobId to 0L }
            is ForegroundAction.Resume -> {
                // Snapshot the on-disk seq before the resumed run appends anything.
                val afterSeq = lastSeqOnDisk(action.jobId)
                // The seq is read before calling resume, so every event the resumed run appends
                // has a seq above afterSeq and none is skipped.
                factory.resume(action.jobId, action.overrides).let { it.jobId to afterSeq }
            }
            is ForegroundAction.Import -> factory.import_(action.request, "cli").let { it.jobId to 0L }
            is ForegroundAction.Convert -> factory.convert(action.request, "cli").let { it.jobId to 0L }
            is ForegroundAction.Compare -> factory.compare(action.request, "cli").let { it.jobId to 0L }
        }
    }

    /**
     * Remote foreground path: same contract as [performLocal], but the action goes to a
     * [RemoteTrainingController].
     */
    private suspend fun performRemote(
        remote: RemoteTrainingController,
        action: ForegroundAction,
    ): Pair<String, Long> = when (action) {
        is ForegroundAction.Setup -> remote.setupRuntime(action.profile, action.buildLlamaCpp)
            .let { it.jobId to 0L }
        is ForegroundAction.Start -> remote.start(action.specJson, action.idempotencyKey, action.submittedBy)
            .let { it.jobId to 0L }
        is ForegroundAction.Resume -> {
            // Same snapshot-before-resume as the local path.
            val afterSeq = lastSeqOnDisk(action.jobId)
            // The seq comes from the local layout's events file even though the resume itself runs
            // remotely.
            remote.resume(action.jobId, action.overrides).let { it.jobId to afterSeq }
        }
        is ForegroundAction.Import -> remote.importModel(action.request).let { it.jobId to 0L }
        is ForegroundAction.Convert -> remote.convertModel(action.request).let { it.jobId to 0L }
        is ForegroundAction.Compare -> remote.compare(action.request).let { it.jobId to 0L }
    }

    /** The newest seq durable in a run's events file. */
    internal fun lastSeqOnDisk(jobId: String): Long =
        JobLogWriter.readLastSeq(layout.run(jobId).events)

    /**
     * The runtime answers both when no engine is set and when the engine returns null, because the
     * elvis operator covers both cases.
     */
    override suspend fun capabilities(refresh: Boolean): CapabilityReport? =
        engine?.capabilities(refresh) ?: runtime.capabilities(refresh)

    /**
     * Schema and examples always come from the runtime, even when an engine is set.
     */
    override suspend fun schemaJson(): String? = runtime.specSchemaJson()

    override suspend fun exampleJson(name: String): String? = runtime.specExample(name)
}
