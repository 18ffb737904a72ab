/*
 * Implements the `train list` and `train status` command cores on top of a TrainingController,
 * each returning a JSON object for the CLI to print. Both read their inputs from the invocation,
 * call the controller, and turn TrainingException, ModelLoadException and BundleCorruptException
 * into a CliFailure carrying a CliError. Status makes two controller calls in order: first the job
 * detail, then its recent events. It then re-encodes the detail with trainingJson and copies
 * selected keys into a fixed-shape result.
 */
package com.seldaro.ai.cli

import com.seldaro.ai.engine.inference.ModelLoadException
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.JobFilter
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.TrainingJobDetail
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.training.trainingJson
import com.seldaro.ai.training.runtime.BundleCorruptException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** `train list`: lists jobs, optionally filtered by `--state` and `--kind`, up to `--limit` (default 50). */
internal suspend fun trainListCore(
    io: TrainingCommandIo,
    controller: TrainingController,
): JsonElement {
    // The raw option is trimmed and lowercased before lookup, so " Running " and "running" match
    // the same state. An unknown value fails with the accepted values listed, and an absent option
    // leaves null.
    val state =
        io.invocation.option("state")?.let { raw ->
            JobState.fromWire(raw.trim().lowercase())
                ?: throw CliFailure(unknownValue("--state", raw, TRAIN_LIST_STATES))
        }
    val kind =
        io.invocation.option("kind")?.let { raw ->
            JobKind.fromWire(raw.trim().lowercase())
                ?: throw CliFailure(unknownValue("--kind", raw, TRAIN_LIST_KINDS))
        }
    // Falls back to 50 only when `--limit` is absent; the value is not range-checked here.
    val limit = io.invocation.intOption("limit") ?: 50
    val jobs =
        try {
            controller.list(JobFilter(state = state, kind = kind, limit = limit))
        } catch (e: TrainingException) {
            throw CliFailure(e.toCliError())
        } catch (e: ModelLoadException) {
            // A null message falls back to the error code itself, so the CliError text is never
            // empty.
            throw CliFailure(CliError(e.code, e.message ?: e.code, e.hint))
        } catch (e: BundleCorruptException) {
            // Always reported under the fixed code "bundle_corrupt", with its remedy taken from
            // FailureCodes.
            throw CliFailure(
                CliError(
                    "bundle_corrupt",
                    e.message ?: "the trainer bundle in this build is corrupt",
                    FailureCodes.remedy("bundle_corrupt"),
                ),
            )
        }
    // An empty result is not an error; the command still returns {"jobs": []}. The note gains " in
    // state X" only when `--state` was given.
    if (jobs.isEmpty()) {
        io.progress("[train] no jobs" + (state?.let { " in state ${it.wire}" } ?: ""))
    }
    return buildJsonObject {
        put("jobs", trainingJson.encodeToJsonElement(ListSerializer(TrainingJobSummary.serializer()), jobs))
    }
}

/**
 * `train status <jobId>`.
 *
 * `--spec` additionally includes the submitted spec and the resolved snapshot.
 */
internal suspend fun trainStatusCore(
    io: TrainingCommandIo,
    controller: TrainingController,
): JsonElement {
    val jobId = io.arg(0, "jobId")
    // Controller exceptions are translated inside the parentheses first; only a normal null return
    // from get becomes a not-found failure.
    val detail =
        (
            try {
                controller.get(jobId)
            } catch (e: TrainingException) {
                throw CliFailure(e.toCliError())
            } catch (e: ModelLoadException) {
                throw CliFailure(CliError(e.code, e.message ?: e.code, e.hint))
            } catch (e: BundleCorruptException) {
                throw CliFailure(
                    CliError(
                        "bundle_corrupt",
                        e.message ?: "the trainer bundle in this build is corrupt",
                        FailureCodes.remedy("bundle_corrupt"),
                    ),
                )
            }
        ) ?: throw CliFailure(jobNotFound(jobId))
    // recentEvents yields the event list plus a flag saying whether it is complete, and both are
    // echoed into the output.
    val (recent, recentComplete) =
        try {
            recentEvents(controller, jobId)
        } catch (e: TrainingException) {
            throw CliFailure(e.toCliError())
        } catch (e: ModelLoadException) {
            throw CliFailure(CliError(e.code, e.message ?: e.code, e.hint))
        } catch (e: BundleCorruptException) {
            throw CliFailure(
                CliError(
                    "bundle_corrupt",
                    e.message ?: "the trainer bundle in this build is corrupt",
                    FailureCodes.remedy("bundle_corrupt"),
                ),
            )
        }
    // The detail is encoded once so its fields can be copied by key; missing keys default to an
    // empty array or JsonNull, which keeps the output shape the same for every job.
    val wire = trainingJson.encodeToJsonElement(TrainingJobDetail.serializer(), detail).jsonObject
    return buildJsonObject {
        // The job entry is built by jobPayload from the summary, not copied from the encoded
        // detail.
        put("job", jobPayload(detail.summary))
        put("artifacts", wire["artifacts"] ?: JsonArray(emptyList()))
        put("attempts", wire["attempts"] ?: JsonArray(emptyList()))
        put("export", wire["export"] ?: JsonNull)
        put("recent_events", JsonArray(recent))
        put("recent_events_complete", recentComplete)
        // Spec and resolved snapshot are added only with `--spec`; without it those keys are
        // absent rather than null.
        if (io.invocation.flag("spec")) {
            put("spec", wire["spec"] ?: JsonNull)
            put("resolved", wire["resolved"] ?: JsonNull)
        }
    }
}
