/*
 * Implements `train validate` and `train start`. Both read spec text through readSpecText and send
 * it to the TrainingController. Validation prints every issue as a progress line, then either
 * returns the encoded ValidationReport or throws spec_invalid with that same report as the error
 * details. Start passes an optional idempotency key and reports whether the controller replayed an
 * earlier job. startJson encodes a StartResult with the shared trainingJson settings.
 */
package com.seldaro.ai.cli

import com.seldaro.ai.engine.inference.ModelLoadException
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.ValidationReport
import com.seldaro.ai.training.runtime.BundleCorruptException
import com.seldaro.ai.training.trainingJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** `seldaro train validate <spec> [--plan]` — prints every issue and fails when the report is not ok. */
suspend fun trainValidateCore(io: TrainingCommandIo, controller: TrainingController): JsonElement {
    // source is kept so describeSource can name where the spec came from in the failure message.
    val source = io.arg(0, "spec")
    val text = readSpecText(io, source)
    val report = try {
        // --plan is forwarded to validate as a boolean. Problems in the spec come back as issues
        // in the report, which the ok check below acts on.
        controller.validate(text, plan = io.invocation.flag("plan"))
    } catch (e: TrainingException) {
        throw CliFailure(e.toCliError())
    } catch (e: ModelLoadException) {
        // The runtime refused to build: keep its own code/message/hint.
        throw CliFailure(CliError(e.code, e.message ?: e.code, e.hint))
    } catch (e: BundleCorruptException) {
        throw CliFailure(CliError(
            "bundle_corrupt", e.message ?: "the trainer bundle in this build is corrupt",
            FailureCodes.remedy("bundle_corrupt"),
        ))
    }
    // Human-readable trace, one line per issue.
    for (issue in report.issues) {
        // An empty path means the spec root and is printed as "/", so the column is never blank.
        io.progress("[train] ${issue.severity.wire} ${issue.path.ifEmpty { "/" }} ${issue.code}: ${issue.message}" +
            (issue.hint?.let { " — $it" } ?: ""))
    }
    // Encoded before the ok check so the failure details and the success result carry the same
    // JSON.
    val body = trainingJson.encodeToJsonElement(ValidationReport.serializer(), report).jsonObject
    if (!report.ok) {
        // The full ValidationReport rides along as the error details.
        val first = report.issues.firstOrNull { it.isError }
        // Example: two errors give "2 issue(s) in <source>; first: <path> <code> — <message>". The
        // retryable flag in the details is always false, because resubmitting the same spec would
        // fail the same way.
        throw CliFailure(CliError(
            "spec_invalid",
            "${report.issues.count { it.isError }} issue(s) in ${describeSource(source)}" +
                (first?.let { "; first: ${it.path.ifEmpty { "/" }} ${it.code} — ${it.message}" } ?: ""),
            hint = first?.hint ?: "Fix the issues in error.details.issues, then validate again.",
            detail = JsonObject(body + ("retryable" to JsonPrimitive(false))),
        ))
    }
    return body
}

/** `seldaro train start <spec> [--idempotency-key K]` — starts a job and returns its start result. */
suspend fun trainStartCore(io: TrainingCommandIo, controller: TrainingController): JsonElement {
    // The spec is the first positional argument, and it is read before the idempotency key is
    // parsed.
    val text = readSpecText(io, io.arg(0, "spec"))
    // A blank or whitespace-only key becomes null, so it is treated as no key at all rather than a
    // key made of spaces.
    val key = io.invocation.option("idempotency-key")?.trim().orEmpty().ifEmpty { null }
    val result = try {
        controller.start(text, key, submittedBy = SUBMITTED_BY)
    } catch (e: TrainingException) {
        throw CliFailure(e.toCliError())
    } catch (e: ModelLoadException) {
        // The runtime refused to build: keep its own code/message/hint.
        throw CliFailure(CliError(e.code, e.message ?: e.code, e.hint))
    } catch (e: BundleCorruptException) {
        throw CliFailure(CliError(
            "bundle_corrupt", e.message ?: "the trainer bundle in this build is corrupt",
            FailureCodes.remedy("bundle_corrupt"),
        ))
    }
    // A replayed result returns an earlier job for the same key rather than queuing a new one.
    io.progress("[train] ${result.jobId} ${if (result.replayed) "replayed (same idempotency key)" else "queued"}: `seldaro train watch ${result.jobId}` follows it")
    // The result is the full StartResult encoding, so both jobId and replayed reach the caller,
    // not only the progress line.
    return startJson(result)
}

/**
 * Uses the same trainingJson instance that encodes ValidationReport, so both command results share
 * one set of JSON settings.
 */
fun startJson(result: StartResult): JsonObject =
    trainingJson.encodeToJsonElement(StartResult.serializer(), result).jsonObject
