/*
 * Shared support for the training and local-model routes. A route body runs inside answerTraining,
 * so any TrainingException thrown by the readers and lookups here (mostly through
 * TrainingHttp.invalid or unavailable) is answered in the JSON error envelope, while any other
 * exception becomes a retryable 500. Request readers enforce byte caps and strict parsing before
 * decoding, and reply helpers write JSON text with an explicit status. admitTraining only returns
 * a Boolean, so its caller must stop on false before running the body. The local-model functions
 * at the end only look up records or forward to route functions.
 */
package com.seldaro.ai.server

import com.seldaro.ai.engine.inference.InferenceRouter
import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.engine.registry.LocalModelRegistry
import com.seldaro.ai.engine.registry.ModelKind
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.LoopbackPeerGuard
import com.seldaro.ai.platform.requireSamePeerUser
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.training.spec.SpecIssue
import com.seldaro.ai.training.trainingJson
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** Paths of the local-model routes. */
const val LOCAL_MODELS = "/v1/local-models"
const val LOCAL_MODELS_PATTERN = "$LOCAL_MODELS/{id}"

/** Body of `GET /v1/train/jobs`. */
@Serializable
internal data class JobsBody(val jobs: List<TrainingJobSummary>)

// ---- replies -------------------------------------------------------------------------------

internal suspend fun <T> ApplicationCall.respondTraining(status: HttpStatusCode, serializer: KSerializer<T>, value: T) =
    respondText(trainingJson.encodeToString(serializer, value), ContentType.Application.Json, status)

@JvmName("respondTrainingOf")
internal suspend fun <T> respondTraining(call: ApplicationCall, status: HttpStatusCode, serializer: KSerializer<T>, value: T) =
    call.respondTraining(status, serializer, value)

/**
 * The object is written with its own toString, so trainingJson settings do not apply to these
 * replies.
 */
internal suspend fun ApplicationCall.respondTrainingObject(status: HttpStatusCode, body: JsonObject) =
    respondText(body.toString(), ContentType.Application.Json, status)

@JvmName("respondTrainingObjectOf")
internal suspend fun respondTrainingObject(call: ApplicationCall, status: HttpStatusCode, body: JsonObject) =
    call.respondTrainingObject(status, body)

/** The error envelope the remote client reads: `error.code`, `message`, `hint`, `retryable`, plus [extras]. */
internal suspend fun ApplicationCall.respondTrainingError(
    status: HttpStatusCode,
    code: String,
    message: String,
    hint: String? = FailureCodes.ALL[code]?.remedy,
    retryable: Boolean = false,
    extras: Map<String, JsonElement> = emptyMap(),
    issues: JsonElement? = null,
) = respondTrainingObject(status, buildJsonObject {
    putJsonObject("error") {
        put("code", code)
        put("message", message)
        // hint is always written; a null hint, as when the code has no FailureCodes entry, appears
        // as JSON null rather than being left out.
        put("hint", hint)
        put("retryable", retryable)
        issues?.let { put("issues", it) }
    }
    /**
     * Extras sit at the top level beside error and are added after it, so an extra keyed error
     * would replace the envelope.
     */
    extras.forEach { (key, value) -> put(key, value) }
})

/**
 * A null message falls back to the code, and an empty issues list is left out rather than sent as
 * an empty array.
 */
internal suspend fun ApplicationCall.respondTrainingError(e: TrainingException) = respondTrainingError(
    TrainingHttp.statusFor(e), e.code, e.message ?: e.code, e.hint, e.retryable,
    issues = e.issues.takeIf { it.isNotEmpty() }?.let { trainingJson.encodeToJsonElement(ListSerializer(SpecIssue.serializer()), it) },
)

/** Runs a training route, answering a [TrainingException] in the error envelope and anything else as a 500. */
internal suspend fun ApplicationCall.answerTraining(tag: String, block: suspend () -> Unit) {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: TrainingException) {
        respondTrainingError(e)
    } catch (e: Exception) {
        Logger.w(tag, "training route failed: ${e.firstLine()}")
        // Unexpected failures are marked retryable and carry only the exception's first line.
        respondTrainingError(HttpStatusCode.InternalServerError, TrainingHttp.INTERNAL_ERROR, e.firstLine(), retryable = true)
    }
}

/** Admits a training call: the same-user peer check for [guarded] calls, then the bearer check. */
internal suspend fun admitTraining(
    call: ApplicationCall,
    guarded: Boolean,
    peerGuard: LoopbackPeerGuard,
    authorize: suspend (ApplicationCall) -> Boolean,
): Boolean {
    // A failed peer check returns at once, so authorize is never called for a refused peer;
    // unguarded calls go straight to authorize.
    if (guarded && !call.requireSamePeerUser(peerGuard)) return false
    return authorize(call)
}

// ---- request reading -------------------------------------------------------------------------

/** Reads the body as one JSON object of at most [cap] bytes of strict UTF-8; an empty body is `{}` when [allowEmpty]. */
internal suspend fun ApplicationCall.readJsonObject(cap: Long, allowEmpty: Boolean = false): JsonObject {
    val channel = receiveChannel()
    val buffer = java.io.ByteArrayOutputStream()
    val chunk = ByteArray(8192)
    while (true) {
        // readAvailable returns -1 at the end of the body. The cap is checked after each chunk is
        // appended, so up to 8192 bytes past it may be buffered: with cap 10000 the first chunk
        // passes and the second fails at 16384. A body of exactly cap bytes is accepted.
        val n = channel.readAvailable(chunk, 0, chunk.size)
        if (n < 0) break
        buffer.write(chunk, 0, n)
        if (buffer.size() > cap) throw TrainingHttp.invalid("the request body is larger than $cap bytes")
    }
    val bytes = buffer.toByteArray()
    // REPORT makes bad bytes throw instead of being replaced, so invalid UTF-8 is refused rather
    // than silently altered.
    val text = try {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString()
    } catch (e: CharacterCodingException) {
        throw TrainingHttp.invalid(MalformedUtf8Exception(0).message ?: "the request body is not valid UTF-8")
    }
    if (text.isBlank()) {
        if (allowEmpty) return JsonObject(emptyMap())
        throw TrainingHttp.invalid("the request needs a JSON object body")
    }
    val element = try {
        trainingJson.parseToJsonElement(text)
    } catch (e: Exception) {
        throw TrainingHttp.invalid("the request body is not valid JSON: ${e.firstLine()}")
    }
    // A valid array, string or number still fails here, because routes need named members.
    return element as? JsonObject ?: throw TrainingHttp.invalid("the request body must be a JSON object")
}

@JvmName("readJsonObjectOf")
internal suspend fun readJsonObject(call: ApplicationCall, cap: Long, allowEmpty: Boolean = false): JsonObject =
    call.readJsonObject(cap, allowEmpty)

/** Decodes a route's body, refusing a malformed one as `invalid_request`. */
internal fun <T> decodeTrainingBody(serializer: KSerializer<T>, body: JsonObject, what: String): T =
    try {
        // Only IllegalArgumentException is caught; kotlinx SerializationException, thrown for
        // missing or mistyped fields, is one, so those become invalid requests while other
        // exceptions propagate.
        trainingJson.decodeFromJsonElement(serializer, body)
    } catch (e: IllegalArgumentException) {
        throw TrainingHttp.invalid("malformed $what request: ${e.firstLine()}")
    }

/** The spec envelope `{"spec": …, …}` of the validate and start routes. */
internal suspend fun readSpecEnvelope(call: ApplicationCall, cap: Long): SpecEnvelope {
    // Reader failures are rethrown as SpecEnvelopeException with the same message and issues, so
    // the spec routes see one failure type for a bad body and a missing spec.
    val body = try {
        call.readJsonObject(cap)
    } catch (e: TrainingException) {
        throw SpecEnvelopeException(e.message ?: "the spec is not valid JSON", e.issues)
    }
    val spec = body["spec"] ?: throw SpecEnvelopeException("the request carries no 'spec'", emptyList())
    // A string spec is used as its text and any other value as its JSON text: {"spec":"a: 1"}
    // gives a: 1, and {"spec":{"a":1}} gives {"a":1}. A null spec becomes the text null.
    val specText = (spec as? JsonPrimitive)?.takeIf { it.isString }?.content ?: spec.toString()
    return SpecEnvelope(specText, body)
}

/**
 * Numbers, booleans, null and non-primitive values all read as null; only a JSON string yields
 * text.
 */
internal fun SpecEnvelope.stringMember(name: String): String? =
    (members[name] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

/**
 * booleanOrNull reads the primitive's content, so the string "true" counts as true just like the
 * literal; anything else gives null.
 */
internal fun SpecEnvelope.booleanMember(name: String): Boolean? = (members[name] as? JsonPrimitive)?.booleanOrNull

/** The `{id}` of a job route. */
internal fun jobIdParam(call: ApplicationCall): String =
    call.parameters["id"]?.trim()?.takeIf { it.isNotEmpty() } ?: throw TrainingHttp.invalid("the route needs a job id")

internal fun jobNotFound(id: String): TrainingException =
    TrainingException(code = FailureCodes.JOB_NOT_FOUND, message = "no job '${id.take(96)}' on this host", retryable = false)

/** A whole-number query parameter, [default] when absent, clamped to [min]..[max]. */
internal fun ApplicationCall.longQuery(name: String, default: Long, min: Long, max: Long): Long {
    val raw = request.queryParameters[name]?.trim()?.takeIf { it.isNotEmpty() } ?: return default
    // An absent or blank parameter returns default unclamped. A value beyond Long, such as
    // "99999999999999999999", fails toLongOrNull and is refused.
    val value = raw.toLongOrNull() ?: throw TrainingHttp.invalid("'$name' must be a whole number")
    // In-range rule: with min 1 and max 500, "9999" gives 500 and "-3" gives 1, so out-of-range
    // numbers are clamped, not refused.
    return value.coerceIn(min, max)
}

@JvmName("longQueryOf")
internal fun longQuery(call: ApplicationCall, name: String, default: Long, min: Long, max: Long): Long =
    call.longQuery(name, default, min, max)

/** The label of an upload: the trimmed `X-Dataset-Name`, or "upload" when none is given. */
internal fun datasetName(header: String?): String = header?.trim()?.take(128)?.takeIf { it.isNotEmpty() } ?: "upload"

/** The upload body as chunks, refusing more or fewer bytes than [declaredLength]. */
internal fun chunks(body: ByteReadChannel, declaredLength: Long): Flow<ByteArray> = flow {
    var total = 0L
    val chunk = ByteArray(64 * 1024)
    while (true) {
        val n = body.readAvailable(chunk, 0, chunk.size)
        if (n < 0) break
        total += n
        // Overrun is caught on the read that crosses the limit, before that chunk is emitted, so
        // no byte past declaredLength reaches the collector.
        if (total > declaredLength) throw TrainingHttp.invalid("the upload is longer than its declared $declaredLength bytes")
        // The 64 KiB buffer is reused on every read, so each emission is copied to its exact
        // length.
        if (n > 0) emit(chunk.copyOf(n))
    }
    // A short body is found only after every chunk has been emitted: declared 100 and sent 80, the
    // collector gets all 80 bytes and then this exception.
    if (total != declaredLength) throw TrainingHttp.invalid("the upload ended after $total of $declaredLength bytes")
}

// ---- replies built from controller results ---------------------------------------------------------

internal suspend fun knownDatasetIds(controller: TrainingController): Set<String> = controller.datasets().map { it.id }.toSet()

@JvmName("knownDatasetIdsOf")
internal suspend fun TrainingController.knownDatasetIds(): Set<String> = knownDatasetIds(this)

/** 201 for a dataset id that did not exist before the call, 200 for one that did. */
internal fun createdOrOk(preExisting: Set<String>, id: String): HttpStatusCode =
    if (id in preExisting) HttpStatusCode.OK else HttpStatusCode.Created

/** The result with its stream and events URLs filled in. */
internal fun StartResult.withUrls(): StartResult {
    // A URL already set on the result is kept; only a null one takes forJob's default.
    val urls = StartResult.forJob(jobId, state)
    return copy(streamUrl = streamUrl ?: urls.streamUrl, eventsUrl = eventsUrl ?: urls.eventsUrl)
}

@JvmName("withUrlsOf")
internal fun withUrls(result: StartResult): StartResult = result.withUrls()

internal fun stateBody(state: JobState): JsonObject = buildJsonObject { put("state", state.wire) }

// ---- controller and registry lookups -----------------------------------------------------

internal fun TrainingController?.requireController(): TrainingController = this ?: throw TrainingHttp.unavailable("Training")

@JvmName("requireControllerOf")
internal fun requireController(controller: TrainingController?): TrainingController = controller.requireController()

@JvmName("requireRegistryOf")
internal fun requireRegistry(registry: LocalModelRegistry?): LocalModelRegistry =
    registry ?: throw TrainingHttp.unavailable("The local model registry")

internal suspend fun LocalModelRegistry.requireRecord(id: String): LocalModelRecord = requireRecord(this, id)

internal suspend fun LocalModelRegistry.lineageChain(record: LocalModelRecord) = lineageChain(this, record)

internal suspend fun InferenceRouter?.loadedBy(modelId: String): String? = loadedBy(this, modelId)

// ---- the local-model jobs, as installLocalModelRoutes calls them ----------------------------------

internal suspend fun RoutingContext.listLocalModels(registry: LocalModelRegistry, withLoadedBy: suspend (LocalModelRecord) -> LocalModelRecord) {
    // The input is lowercased before matching each wire value, so an upper-case spelling still
    // matches. An unknown kind is refused, quoted to 32 characters.
    val kind = call.request.queryParameters["kind"]?.trim()?.takeIf { it.isNotEmpty() }?.let { raw ->
        ModelKind.entries.firstOrNull { it.wire == raw.lowercase() } ?: throw TrainingHttp.invalid("unknown model kind '${raw.take(32)}'")
    }
    // The registry is refreshed on every list call, filtered by kind when one is given, and each
    // record passes through withLoadedBy before encoding.
    val records = registry.refresh().filter { kind == null || it.kind == kind }.map { withLoadedBy(it) }
    call.respondTraining(HttpStatusCode.OK, LocalModelsBody.serializer(), LocalModelsBody(records))
}

internal suspend fun RoutingContext.getLocalModel(registry: LocalModelRegistry, withLoadedBy: suspend (LocalModelRecord) -> LocalModelRecord) {
    val record = registry.requireRecord(call.modelIdParam())
    // lineage_chain is appended to the encoded record; Map plus a pair replaces any existing key
    // of that name.
    val body = trainingJson.encodeToJsonElement(LocalModelRecord.serializer(), withLoadedBy(record)) as JsonObject
    call.respondTrainingObject(HttpStatusCode.OK, JsonObject(body + ("lineage_chain" to registry.lineageChain(record))))
}

internal suspend fun RoutingContext.getFeedback(controller: TrainingController) {
    val samples = controller.feedback(call.modelIdParam())
    call.respondTraining(HttpStatusCode.OK, SamplesBody.serializer(), SamplesBody(samples))
}

internal suspend fun RoutingContext.importLocalModel(limits: TrainingRouteLimits, controller: TrainingController) =
    importModelRoute(limits, controller)

internal suspend fun RoutingContext.compareLocalModels(limits: TrainingRouteLimits, controller: TrainingController) =
    compareModelRoute(limits, controller)

internal suspend fun RoutingContext.convertLocalModel(limits: TrainingRouteLimits, registry: LocalModelRegistry, controller: TrainingController) =
    convertModelRoute(registry, limits, controller)

internal suspend fun RoutingContext.deleteLocalModel(limits: TrainingRouteLimits, router: InferenceRouter?, controller: TrainingController) =
    removeModelRoute(limits, router, controller)

internal suspend fun RoutingContext.rehashLocalModel(
    limits: TrainingRouteLimits,
    scope: CoroutineScope,
    rehashes: ConcurrentHashMap<String, Job>,
    registry: LocalModelRegistry,
) = hashModelRoute(limits, scope, rehashes, registry)

internal suspend fun RoutingContext.submitFeedback(limits: TrainingRouteLimits, controller: TrainingController) =
    handleFeedback(limits, controller)
