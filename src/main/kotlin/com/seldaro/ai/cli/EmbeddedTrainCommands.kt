package com.seldaro.ai.cli

import com.seldaro.ai.engine.inference.ModelLoadException
import com.seldaro.ai.training.probe.CapabilityService
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.trainingJson
import com.seldaro.ai.training.runtime.BundleCorruptException
import com.seldaro.ai.training.spec.IssueSeverity
import com.seldaro.ai.training.spec.SpecIssue
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import kotlin.text.Charsets

const val CHAINED_JOB_KEY = "chained_job"

const val CODE_STOPPED_FOLLOWING = "stopped_following"

const val EVENTS_PAGE = 200

private const val MAX_EVENT_PAGES = 500

private const val RECENT_EVENTS = 20

private const val DEFAULT_LOG_TAIL = 200

private const val MAX_LOG_TAIL = 5000

const val SUBMITTED_BY = "cli"

// =============================================================================
// Shared helpers
// =============================================================================

/** The [TrainingCommandIo] bound to this scope's invocation; job events are
 *  forwarded to [EmbeddedCommandScope.event]. */
fun EmbeddedCommandScope.trainingIo(): TrainingCommandIo =
    TrainingCommandIo(invocation, cli, { event(it) })

/** A [TrainingException] as a [CliError] carrying its code, hint, retryability,
 *  HTTP status and spec issues. */
fun TrainingException.toCliError(): CliError = CliError(
    code = code,
    message = message ?: code.replace('_', ' '),
    hint = hint,
    detail = JsonObject(buildMap {
        // "retryable" is always present; "http_status" only when a status is set, and "issues"
        // only when the list is non-empty.
        put("retryable", JsonPrimitive(retryable))
        status?.let { put("http_status", JsonPrimitive(it)) }
        if (issues.isNotEmpty()) put("issues", issuesJson(issues))
    }),
)

/** [issues] encoded as a JSON array with the training JSON format. */
fun issuesJson(issues: List<SpecIssue>): JsonElement =
    trainingJson.encodeToJsonElement(ListSerializer(SpecIssue.serializer()), issues)

/** Runs [block], converting the typed training/engine failures into a
 *  [CliFailure] carrying the matching [CliError]. */
inline fun <T> trainingCall(block: () -> T): T = try {
    block()
} catch (e: TrainingException) {
    throw CliFailure(e.toCliError())
} catch (e: ModelLoadException) {
    // A model load failure keeps its own code and hint.
    throw CliFailure(CliError(code = e.code, message = e.message ?: e.code, hint = e.hint))
} catch (e: BundleCorruptException) {
    // A corrupt bundled trainer is reported as such, with the registered remedy.
    throw CliFailure(CliError(
        code = "bundle_corrupt",
        message = e.message ?: "the trainer bundle in this build is corrupt",
        hint = FailureCodes.remedy("bundle_corrupt"),
    ))
}

/**
 * Reads a spec document from the flag value: a path resolved as-is, or `-` for stdin.
 *
 * The document is decoded as UTF-8 **strictly**, so malformed bytes are reported
 * as an invalid spec instead of being replaced silently.
 */
fun readSpecText(io: TrainingCommandIo, source: String): String {
    // A missing file fails here as bad_usage, before any UTF-8 check.
    val bytes = readSource(io, source, "the spec")
    return decodeUtf8Strictly(bytes) ?: throw CliFailure(CliError(
        code = "spec_invalid",
        message = "${describeSource(source)} is not valid UTF-8, so it is not a JSON document.",
        hint = "Save the spec as UTF-8 JSON.",
        detail = JsonObject(mapOf(
            "retryable" to JsonPrimitive(false),
            "issues" to issuesJson(listOf(SpecIssue("", "json_invalid", IssueSeverity.ERROR,
                "the document is not valid UTF-8"))),
        )),
    ))
}

/**
 * Decodes [bytes] as strict UTF-8, or null when they are not valid UTF-8.
 */
fun decodeUtf8Strictly(bytes: ByteArray): String? {
    // A fresh decoder is built per call because a CharsetDecoder holds state. Both actions are set
    // to REPORT so bad bytes throw instead of becoming U+FFFD, which could let a damaged file
    // still parse as JSON.
    val decoder = Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
    return try {
        decoder.decode(ByteBuffer.wrap(bytes)).toString()
    } catch (_: CharacterCodingException) {
        null
    }
}

/** Reads [source] (path or `-`) as a JSON element; a non-JSON document is
 *  refused with the first line of the parser's message. */
fun readJsonInput(io: TrainingCommandIo, source: String, what: String): JsonElement {
    // Here bad input is a usage error; readSpecText reports the same case as spec_invalid with an
    // issue list.
    val text = decodeUtf8Strictly(readSource(io, source, what))
        ?: throw CliFailure(CliError(
            code = "bad_usage",
            message = "${describeSource(source)} ($what) is not UTF-8 text.",
        ))
    // Parser messages can run over several lines, so only the first line is kept. A cause with no
    // message falls back to "parse error".
    return runCatching { trainingJson.parseToJsonElement(text) }.getOrElse { cause ->
        throw CliFailure(CliError(
            code = "bad_usage",
            message = "${describeSource(source)} ($what) is not JSON: " +
                (cause.message?.lineSequence()?.firstOrNull() ?: "parse error"),
        ))
    }
}

/**
 * "-" always means stdin, so a file literally named "-" has to be passed as "./-".
 */
private fun readSource(io: TrainingCommandIo, source: String, what: String): ByteArray =
    if (source == "-") io.readStdin(what)
    else File(source).let { file ->
        if (!file.isFile) throw CliFailure(CliError(
            code = "bad_usage",
            message = "$what: no such file \"$source\" (resolved to ${file.absolutePath}).",
            hint = "Pass a file path, or - to read it from stdin.",
        ))
        // The whole file is read into memory before decoding.
        file.readBytes()
    }

internal fun describeSource(source: String) = if (source == "-") "stdin" else "\"$source\""

fun unknownValue(option: String, value: String, accepted: List<String>): CliError = CliError(
    code = "bad_usage",
    message = "Unknown $option '$value'.",
    hint = "Use one of: ${accepted.joinToString(", ")}."
)

suspend fun trainDoctor(
    scope: EmbeddedCommandScope
): JsonElement = trainDoctorCore(
    io = scope.trainingIo(),
    controller = TrainingBindings.controller(scope.graph),
    measureMemcg = { memcgJson(TrainingBindings.capabilityService(scope.graph)) },
)

/** `CapabilityService.measureMemcg()` probe document. */
private suspend fun memcgJson(service: CapabilityService): JsonObject {
    val result = service.measureMemcg()
    return buildJsonObject {
        // Missing values are written as explicit JSON null rather than left out, so the document
        // always carries all three keys.
        put("charges_cuda", result.chargesCuda?.let { JsonPrimitive(it) } ?: JsonNull)
        put("result", result.result)
        put("reason", result.reason?.let { JsonPrimitive(it) } ?: JsonNull)
    }
}

suspend fun trainSchema(scope: EmbeddedCommandScope): JsonElement =
    trainSchemaCore(scope.trainingIo(), SchemaSource.Bundle)

suspend fun trainValidate(scope: EmbeddedCommandScope): JsonElement =
    trainValidateCore(scope.trainingIo(), TrainingBindings.controller(scope.graph))


suspend fun trainStart(scope: EmbeddedCommandScope): JsonElement =
    trainStartCore(scope.trainingIo(), TrainingBindings.controller(scope.graph))
