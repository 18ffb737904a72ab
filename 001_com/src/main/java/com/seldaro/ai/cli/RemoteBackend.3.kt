package com.seldaro.ai.cli

import com.seldaro.ai.engine.inference.ModelLoadException
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.runtime.BundleCorruptException
import java.io.IOException
import kotlinx.serialization.json.JsonElement

/**
 * [CliBackend] that runs training commands against the app reachable at
 * [baseUrl], translating transport-level failures into CLI errors.
 */
class RemoteBackend(
    private val ctx: CliContext,
    private val baseUrl: String,
) : CliBackend {

    private suspend fun trainingCommand(
        invocation: CommandInvocation,
        out: Emitter,
        body: suspend TrainingCommandIo.() -> JsonElement,
    ) {
        // Progress lines go to the emitter's progress channel, separate from the final result.
        val io = TrainingCommandIo(invocation, ctx, { line -> out.progress(line) })
        // CliFailure thrown by the inner catches is caught here too, so mapped training errors
        // also pass through remoteTrainingError; codes it doesn't know come back unchanged.
        val payload = try {
            // Training-layer exceptions are mapped to CLI errors first.
            try {
                body(io)
            } catch (e: TrainingException) {
                throw CliFailure(e.toCliError())
            } catch (e: ModelLoadException) {
                // A null message falls back to the code, so the error always has text.
                throw CliFailure(CliError(e.code, e.message ?: e.code, e.hint))
            } catch (e: BundleCorruptException) {
                throw CliFailure(
                    CliError(
                        "bundle_corrupt",
                        e.message ?: "the trainer bundle in this build is corrupt",
                        FailureCodes.remedy("bundle_corrupt"),
                    )
                )
            }
        } catch (failure: CliFailure) {
            // A tunneled remote training envelope is already shaped like a
            // local one; only the transport-level envelopes need the
            // unreachable / missing-route translations.
            throw CliFailure(remoteTrainingError(failure.error, invocation))
        }
        // Reached only when body returned without throwing, so a failure never also emits a
        // result.
        out.result(payload)
    }

    /**
     * Rewrites transport-level failures: an unreachable app, or one that
     * answered 404 because it has no route for this command.
     */
    private fun remoteTrainingError(error: CliError, invocation: CommandInvocation): CliError = when (error.code) {
        "remote_unreachable" ->
            unreachable(IOException(error.message)).copy(details = error.details)
        "http_404" -> CliError(
            "remote_unsupported",
            "The app at $baseUrl has no route for `${invocation.spec.invocation}` " +
                "(it answered 404): it predates the training runtime.",
            "Update the app, or ${otherBackendRemedy(invocation.spec).replaceFirstChar { it.lowercase() }}",
            details = error.details,
        )
        else -> error
    }

    /**
     * A fresh start has no earlier events, so it follows from sequence 0.
     */
    private suspend fun trainRunRemote(io: TrainingCommandIo): JsonElement =
        when (val request = io.runRequest()) {
            is RunRequest.Start ->
                followStarted(io, training.start(request.specJson, null, "cli").jobId, afterSeq = 0, tag = "train")
            is RunRequest.Resume -> {
                // Subscribe from after the highest event the server already
                // has, so the replay a resume performs doesn't re-print
                // progress the console watched before.
                val backlogTip = lastEventSeq(training, request.jobId)
                // backlogTip is read before resume is requested, so only events past what the
                // server already held get printed.
                followStarted(
                    io,
                    training.resume(request.jobId, request.overrides).jobId,
                    afterSeq = backlogTip,
                    tag = "train",
                )
            }
        }

    /**
     * Follows a started remote job to its settlement; Ctrl-C stops
     * following, not the job.
     */
    private suspend fun followStarted(
        io: TrainingCommandIo,
        jobId: String,
        afterSeq: Long,
        tag: String,
        chained: Boolean = false,
    ): JsonElement {
        io.progress("[$tag] $jobId queued on $baseUrl; following it (Ctrl-C stops following, not the job)")
        // Chained follows go through chainedEvents; plain ones read training.events directly from
        // afterSeq.
        val events =
            if (chained) chainedEvents(jobId, afterSeq, training::events)
            else training.events(jobId, afterSeq)
        return followToSettlement(io, training, events, tag, FollowSignal.shutdownHook(), jobId)
    }
}
