/*
 * Resumes or retries a training job through a TrainingController and turns the outcome into a JSON
 * reply for the command line. Each command reads the job id from the first positional argument,
 * calls the controller, writes one progress line and then returns the JSON. Every controller call
 * maps three exception kinds to a CliFailure: TrainingException through toCliError,
 * ModelLoadException with its own code, message and hint, and BundleCorruptException under the
 * fixed code "bundle_corrupt" with its remedy from FailureCodes. Retry first settles which step to
 * run, then takes the registration path or the export path.
 */
package com.seldaro.ai.cli

import com.seldaro.ai.engine.inference.ModelLoadException
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.ResumeAction
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.runtime.BundleCorruptException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.Locale

/**
 * The `train resume` command: resumes the job named by the first argument with the
 * overrides given on the command line and reports the new start result.
 */
@Suppress("detekt:CyclomaticComplexMethod")
public suspend fun trainResumeCore(io: TrainingCommandIo, controller: TrainingController): JsonElement {
    val jobId = io.arg(0, "jobId")
    // Overrides come from the whole invocation, so any resume options on the command line reach
    // the controller.
    val overrides = resumeOverrides(io.invocation)
    val result = try {
        controller.resume(jobId, overrides)
    } catch (failure: TrainingException) {
        throw CliFailure(failure.toCliError())
    } catch (load: ModelLoadException) {
        // A load failure with no message falls back to its code as the text.
        throw CliFailure(CliError(load.code, load.message ?: load.code, load.hint))
    } catch (corrupt: BundleCorruptException) {
        throw CliFailure(
            CliError(
                "bundle_corrupt",
                corrupt.message ?: "the trainer bundle in this build is corrupt",
                FailureCodes.remedy("bundle_corrupt"),
            ),
        )
    }
    // The progress line goes out before the JSON, and only after a successful resume.
    io.progress(
        "[train] $jobId resumed (${result.state.wire}): " +
            "`acmectl train watch $jobId` follows it",
    )
    return startJson(result)
}

/**
 * The `train retry` command: retries the registration or the export of a job.
 * `--what` defaults to `auto`, which picks the step from the job itself.
 */
public suspend fun trainRetryCore(io: TrainingCommandIo, controller: TrainingController): JsonElement {
    val jobId = io.arg(0, "jobId")
    // Input is trimmed and lower-cased, so " Export " matches "export"; a missing option becomes
    // "auto".
    val what = (io.invocation.optionOrDefault("what") ?: "auto").trim().lowercase(Locale.ROOT)
    val action = when (what) {
        "registration" -> ResumeAction.RETRY_REGISTRATION
        "export" -> ResumeAction.RETRY_EXPORT
        "auto" -> autoRetryAction(controller, jobId)
        else -> throw CliFailure(unknownValue("--what", what, TRAIN_RETRY_TARGETS))
    }
    // Only RETRY_REGISTRATION takes the first branch; every other action, including any other
    // value from autoRetryAction, retries the export.
    return when (action) {
        ResumeAction.RETRY_REGISTRATION -> {
            val state = try {
                controller.retryRegistration(jobId)
            } catch (failure: TrainingException) {
                throw CliFailure(failure.toCliError())
            } catch (load: ModelLoadException) {
                throw CliFailure(CliError(load.code, load.message ?: load.code, load.hint))
            } catch (corrupt: BundleCorruptException) {
                throw CliFailure(
                    CliError(
                        "bundle_corrupt",
                        corrupt.message ?: "the trainer bundle in this build is corrupt",
                        FailureCodes.remedy("bundle_corrupt"),
                    ),
                )
            }
            io.progress("[train] $jobId: registration retried (${state.wire})")
            // The registration retry yields only a state, so the reply is built by hand from the
            // id, action and state.
            buildJsonObject {
                put("job_id", jobId)
                put("action", action.wire)
                put("state", state.wire)
            }
        }
        else -> {
            val result = try {
                controller.retryExport(jobId)
            } catch (failure: TrainingException) {
                throw CliFailure(failure.toCliError())
            } catch (load: ModelLoadException) {
                throw CliFailure(CliError(load.code, load.message ?: load.code, load.hint))
            } catch (corrupt: BundleCorruptException) {
                throw CliFailure(
                    CliError(
                        "bundle_corrupt",
                        corrupt.message ?: "the trainer bundle in this build is corrupt",
                        FailureCodes.remedy("bundle_corrupt"),
                    ),
                )
            }
            io.progress(
                "[train] $jobId: export retried (${result.state.wire}); " +
                    "`acmectl train watch $jobId` follows it",
            )
            // Map plus lets this "action" entry replace any "action" key that startJson already
            // set.
            JsonObject(startJson(result) + ("action" to JsonPrimitive(ResumeAction.RETRY_EXPORT.wire)))
        }
    }
}
