/*
 * Implements the `train` subcommands that act on a single job, plus runtime setup. Each command
 * reads its arguments through TrainingCommandIo, calls the TrainingController, and turns its three
 * exception types into CliFailure. TrainingException, ModelLoadException and
 * BundleCorruptException are mapped the same way everywhere, so a caller sees one error shape
 * whichever layer failed. runRequest and setupProfile only parse options, and they throw bad_usage
 * or unknown-value failures before any controller call is made. Watch and setup pass a handle to
 * followToSettlement. Setup also passes a lambda, so its stop text reflects the controller mode at
 * the moment following stops.
 */
package com.seldaro.ai.cli

import com.seldaro.ai.engine.inference.ModelLoadException
import com.seldaro.ai.training.ControllerMode
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.ResumeAction
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.controller.DesktopTrainingController
import com.seldaro.ai.training.controller.ForegroundAction
import com.seldaro.ai.training.runtime.BundleCorruptException
import com.seldaro.ai.training.spec.SpecValues
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * `train` commands on the embedded controller.
 *
 * Failures map to [CliFailure] carrying the shared failure codes and remedies ([FailureCodes]).
 */

/**
 * Picks the retry action for a FAILED job from its failure code; jobs in other states, and
 * codes that no retry fixes, are refused with a hint at the verb that fits.
 */
internal suspend fun autoRetryAction(controller: TrainingController, jobId: String): ResumeAction {
    // The lookup result is nullable. The elvis after the try turns a null into jobNotFound, while
    // exceptions thrown by the lookup are mapped to CliFailure first.
    val detail = try {
        controller.get(jobId)
    } catch (failure: TrainingException) {
        // TrainingException already knows its CLI form through toCliError, so its code and hint
        // pass through unchanged.
        throw CliFailure(failure.toCliError())
    } catch (failure: ModelLoadException) {
        // ModelLoadException keeps its own code and hint. When it has no message, the code doubles
        // as the message, so the message is never null.
        throw CliFailure(CliError(failure.code, failure.message ?: failure.code, failure.hint))
    } catch (corrupt: BundleCorruptException) {
        // The bundle_corrupt hint comes from FailureCodes.remedy, so it matches the hint the other
        // train commands give for the same code.
        throw CliFailure(CliError("bundle_corrupt", corrupt.message ?: "the trainer bundle in this build is corrupt", FailureCodes.remedy("bundle_corrupt")))
    } ?: throw CliFailure(jobNotFound(jobId))
    // A detail without a summary is treated the same as a missing job, since neither state nor
    // failure code can be read.
    val summary = detail.summary ?: throw CliFailure(jobNotFound(jobId))
    // The code is read here but used only for FAILED jobs. It is null when the summary carries no
    // failure, and that null is passed to retryActionFor as it stands.
    val code = summary.failure?.code
    // The state is checked before the failure code, so a job that has not failed gets a hint for
    // its own state instead of a generic refusal.
    if (summary.state != JobState.FAILED) {
        val state = summary.state
        throw CliFailure(
            CliError(
                code = "not_retryable",
                message = "Job $jobId is ${state.wire}; only a FAILED job's export or registration can be retried.",
                hint = when (state) {
                    // Both states are steered to `train resume` rather than retry, because the
                    // retry actions cover only export or registration of a failed job.
                    JobState.CANCELLED, JobState.INTERRUPTED -> "Resume it: `modelctl train resume $jobId`."
                    JobState.SUCCEEDED -> "It succeeded; there is nothing to retry."
                    else -> "Wait for it to settle (`modelctl train watch $jobId`), or cancel it."
                }
            )
        )
    }
    // A null action means the failure code matches neither an export retry nor a registration
    // retry. The hint then depends on whether the job kept a checkpoint it can resume from.
    return FailureCodes.retryActionFor(code) ?: throw CliFailure(
        CliError(
            code = "not_retryable",
            message = "Job $jobId failed with $code, which neither an export retry nor a registration retry fixes.",
            hint = if (summary.resumable) {
                "It kept a checkpoint: `modelctl train resume $jobId` (or `modelctl train run --resume $jobId`)."
            } else {
                "Start a new job with the fix (`modelctl train status $jobId --spec` shows its spec)."
            }
        )
    )
}

/**
 * `train delete <job>`: removes the job's run directory; registered models are kept.
 */
suspend fun trainDeleteCore(io: TrainingCommandIo, controller: TrainingController): JsonElement {
    val jobId = io.arg(0, "jobId")
    // delete reports an unknown id as false rather than by throwing, and exceptions are mapped to
    // CliFailure in the same way as in autoRetryAction.
    val deleted = try {
        controller.delete(jobId)
    } catch (failure: TrainingException) {
        throw CliFailure(failure.toCliError())
    } catch (failure: ModelLoadException) {
        throw CliFailure(CliError(failure.code, failure.message ?: failure.code, failure.hint))
    } catch (corrupt: BundleCorruptException) {
        throw CliFailure(CliError("bundle_corrupt", corrupt.message ?: "the trainer bundle in this build is corrupt", FailureCodes.remedy("bundle_corrupt")))
    }
    // A false result means no job with this id existed, so nothing was removed.
    if (!deleted) throw CliFailure(jobNotFound(jobId))
    // The progress line states that registered models survive, matching what the returned object
    // does not list.
    io.progress("[train] $jobId: run directory deleted; registered models were kept")
    // deleted is always true here, because a false result has already thrown jobNotFound above.
    return buildJsonObject {
        put("job_id", jobId)
        put("deleted", true)
    }
}

/**
 * `train watch <job>`: follows the job's events from `--after` until the job settles.
 */
suspend fun trainWatchCore(
    io: TrainingCommandIo,
    controller: TrainingController,
    signal: FollowSignal,
): JsonElement {
    val jobId = io.arg(0, "jobId")
    // --after defaults to 0, which follows from the first event; negative values are refused
    // before the controller is called.
    val after = io.invocation.intOption("after")?.toLong() ?: 0L
    if (after < 0) throw CliFailure(CliError("bad_usage", "--after must be 0 or greater; got $after."))
    // controller.events is called only after the cursor passes the check above, so a negative
    // value never reaches the controller.
    return followToSettlement(io, controller, controller.events(jobId, after), "train", signal, jobId)
}

/** Reads `run <spec|->` or `run --resume <job>` into a [RunRequest]. */
internal fun runRequest(io: TrainingCommandIo): RunRequest {
    // --resume is trimmed, so " j1 " resumes job j1. The spec argument is not trimmed; it is only
    // tested for blankness.
    val resume = io.invocation.option("resume")?.trim()
    val spec = io.invocation.args.firstOrNull()?.takeIf { it.isNotBlank() }
    // A spec and --resume together are refused rather than letting one silently win. A blank first
    // argument counts as no spec.
    if (resume != null && spec != null) {
        throw CliFailure(
            CliError(
                code = "bad_usage",
                message = "`train run` takes a spec OR --resume <job>, not both.",
                hint = "`modelctl train run spec.json` starts a job; `modelctl train run --resume <job>` continues one."
            )
        )
    }
    // Past the check above, at most one of resume and spec is non-null. Each branch handles one of
    // them, and else reports that neither was given.
    return when {
        resume != null -> {
            // --resume given as an empty or all-space value trims to "" and is reported as a
            // missing jobId.
            if (resume.isEmpty()) throw CliFailure(missingArg("jobId"))
            // resumeOverrides returns null when neither --batch-size nor --grad-accum is given,
            // and throws when only one is given or either is below 1.
            RunRequest.Resume(resume, resumeOverrides(io.invocation))
        }
        spec != null -> {
            // These overrides are read only on resume, so passing them with a new spec is refused
            // rather than ignored.
            if (io.invocation.option("batch-size") != null || io.invocation.option("grad-accum") != null) {
                throw CliFailure(
                    CliError(
                        code = "bad_usage",
                        message = "--batch-size and --grad-accum apply to --resume only; a new job reads them from its spec.",
                    )
                )
            }
            // The spec text is read only after every option check has passed, so a misplaced flag
            // fails before any file or stdin is read.
            RunRequest.Start(readSpecText(io, spec))
        }
        else -> throw CliFailure(
            CliError(
                code = "bad_usage",
                message = "`train run` needs a spec file (or - for stdin), or --resume <job>.",
            )
        )
    }
}

/**
 * Resolves `--profile` (default: the first spec profile) against the accepted setup profiles;
 * `auto` resolves to null.
 */
fun setupProfile(invocation: CommandInvocation): String? {
    // The default is checked against TRAIN_SETUP_PROFILES like any user value. " AUTO " trims and
    // lowercases to "auto", which returns null.
    val raw = (invocation.optionOrDefault("profile") ?: SpecValues.PROFILES.first())
        .trim()
        .lowercase()
    // Example: --profile " CUDA " becomes "cuda" and passes only if TRAIN_SETUP_PROFILES contains
    // it. Otherwise unknownValue reports it together with the accepted set.
    if (raw !in TRAIN_SETUP_PROFILES) {
        throw CliFailure(unknownValue("--profile", raw, TRAIN_SETUP_PROFILES))
    }
    return if (raw == "auto") null else raw
}

/** The stop-following text for foreground dispatches, chosen by the controller's current mode. */
fun foregroundStopText(controller: DesktopTrainingController): String =
    if (controller.mode.value == ControllerMode.FOREGROUND) {
        "stopping: the job writes a checkpoint and ends CANCELLED (up to ~3 min); " +
            "`modelctl train run --resume <job>` continues it"
    } else {
        "stopped following; the job continues on its owner (the app or `modelctl serve`)"
    }

/** `train setup`: provisions the training runtime for `--profile` and follows it until it settles. */
suspend fun trainSetup(scope: EmbeddedCommandScope): JsonElement {
    // The profile is parsed before the controller is bound or any action starts, so a bad
    // --profile fails before anything downloads.
    val io = scope.trainingIo()
    val profile = setupProfile(scope.invocation)
    // --build-llama-cpp is a plain boolean flag, passed into ForegroundAction.Setup next to the
    // resolved profile.
    val build = scope.invocation.flag("build-llama-cpp")
    val controller = TrainingBindings.desktop(scope.graph)
    // A null profile is printed as "auto", which is the value the user chose or the value that
    // resolved to null.
    io.progress("[setup] provisioning the training runtime (${profile ?: "auto"}); this downloads several GB")
    // stopText is a lambda, so the controller mode is read when following stops, not when setup
    // starts.
    return followToSettlement(
        io = io,
        controller = controller,
        handle = controller.execute(ForegroundAction.Setup(profile, build)),
        resultKey = "setup",
        shutdown = FollowSignal.shutdownHook(),
        disposeNotice = { foregroundStopText(controller) },
    )
}
