package com.seldaro.ai.server

import com.seldaro.ai.engine.ModelInstallId
import com.seldaro.ai.engine.inference.InferenceRouter
import com.seldaro.ai.engine.inference.RouteDecision
import com.seldaro.ai.engine.registry.ImportProgress
import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.engine.registry.LocalModelRegistry
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.LoopbackPeerGuard
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.inference.InferenceRuntime
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The **authenticated** `/v1/local-models` surface.
 *
 * Models are long-lived server state addressed by an opaque install-local id.
 * Reads (`list` / `get` / `feedback`) are bearer-scoped only, while the targeted
 * operations (`import` / `compare` / `convert` / `delete` / `rehash` / feedback
 * submission) are additionally peer-guarded.
 */
fun Route.installLocalModelRoutes(
    controller: TrainingController?,
    registry: LocalModelRegistry?,
    router: InferenceRouter?,
    peerGuard: LoopbackPeerGuard,
    authorize: suspend (ApplicationCall) -> Boolean,
    scope: CoroutineScope,
    limits: TrainingRouteLimits = TrainingRouteLimits(),
) {
    // In-flight integrity re-hashes, keyed by model id.
    val rehashes = java.util.concurrent.ConcurrentHashMap<String, Job>()

    /** Admits the call (bearer only, or peer + bearer when [guarded]) and answers it with [block]. */
    suspend fun ApplicationCall.guardedAnswer(guarded: Boolean, block: suspend () -> Unit) {
        // A refused admission returns without running `block`.
        if (!admitTraining(this, guarded, peerGuard, authorize)) return
        answerTraining(TAG) { block() }
    }

    // A null controller fails each request as unavailable, while the routes stay registered.
    fun requireController(): TrainingController =
        controller ?: throw TrainingHttp.unavailable("Training")

    fun requireRegistry(): LocalModelRegistry =
        registry ?: throw TrainingHttp.unavailable("The local model registry")

    /** The record with the runtime that currently pins it, falling back to the stored value. */
    suspend fun withLoadedBy(record: LocalModelRecord): LocalModelRecord =
        record.copy(loadedBy = loadedBy(router, record.id) ?: record.loadedBy)

    get("/v1/local-models") { call.guardedAnswer(false) { listLocalModels(requireRegistry()) { withLoadedBy(it) } } }
    get("/v1/local-models/{id}") { call.guardedAnswer(false) { getLocalModel(requireRegistry()) { withLoadedBy(it) } } }
    get("/v1/local-models/{id}/feedback") { call.guardedAnswer(false) { getFeedback(requireController()) } }

    // Every mutating POST passes `guarded = true`, adding the peer check to the bearer check.
    post("/v1/local-models/import") { call.guardedAnswer(true) { importLocalModel(limits, requireController()) } }
    post("/v1/local-models/compare") { call.guardedAnswer(true) { compareLocalModels(limits, requireController()) } }
    post("/v1/local-models/{id}/convert") { call.guardedAnswer(true) { convertLocalModel(limits, requireRegistry(), requireController()) } }
    post("/v1/local-models/{id}/delete") { call.guardedAnswer(true) { deleteLocalModel(limits, router, requireController()) } }
    delete("/v1/local-models/{id}") { call.guardedAnswer(true) { deleteLocalModel(limits, router, requireController()) } }
    post("/v1/local-models/{id}/rehash") { call.guardedAnswer(true) { rehashLocalModel(limits, scope, rehashes, requireRegistry()) } }
    post("/v1/local-models/{id}/feedback") { call.guardedAnswer(true) { submitFeedback(limits, requireController()) } }
}

/**
 * The targeted model of a `{id}` route. Malformed ids are refused as
 * `model_not_found`.
 */
fun ApplicationCall.modelIdParam(): String {
    // A missing id becomes "", which fails validation, so it is answered as model_not_found (404),
    // not as a bad request.
    val id = parameters["id"].orEmpty()
    if (!ModelInstallId.isValid(id)) throw modelNotFound(id)
    return id
}

/** The single `model_not_found` refusal, naming the id it could not resolve. */
fun modelNotFound(id: String): TrainingException = TrainingException(
    code = "model_not_found",
    message = "no model '${id.take(96)}' is registered on this host",
    hint = "list models with GET /v1/local-models",
    retryable = false,
    status = HttpStatusCode.NotFound.value,
)

internal suspend fun requireRecord(registry: LocalModelRegistry, id: String): LocalModelRecord =
    registry.get(id) ?: throw modelNotFound(id)

/**
 * Resolve which runtime currently pins [modelId], in the wire's own runtime
 * vocabulary, or `null` when nothing is loaded.
 */
suspend fun loadedBy(router: InferenceRouter?, modelId: String): String? {
    router ?: return null
    // Other router implementations speak the generic route vocabulary.
    if (router.loadedModelId.value != modelId) return null
    return when (router.route(modelId)) {
        is RouteDecision.Sidecar -> InferenceRuntime.SIDECAR.wire
        is RouteDecision.InProcess -> InferenceRuntime.IN_PROCESS.wire
        else -> null
    }
}

/** The immediate-parent chain, orphan-safe and depth-capped. */
internal suspend fun lineageChain(registry: LocalModelRegistry, record: LocalModelRecord): JsonArray {
    // Seeding with the record's own id makes a model that names itself as parent yield an empty
    // chain.
    val seen = mutableSetOf(record.id)
    val entries = mutableListOf<kotlinx.serialization.json.JsonElement>()
    var current: LocalModelRecord? = record
    // At most 16 ancestors are returned, even when the chain continues.
    while (current != null && entries.size < MAX_LINEAGE_DEPTH) {
        // The lineage parent wins over the base model; the walk ends when a record names neither.
        val parentId = current.lineage?.parentModelId ?: current.baseModelId ?: break
        if (!seen.add(parentId)) break // a cycle in provenance must not loop forever
        // A malformed parent id is never looked up, but it is still listed with status "unknown",
        // and the walk stops after it because `current` becomes null.
        val parent = if (ModelInstallId.isValid(parentId)) registry.get(parentId) else null
        entries += buildJsonObject {
            put("id", parentId)
            put("display_name", parent?.displayName)
            put("origin", parent?.origin?.wire)
            put("kind", parent?.kind?.wire)
            put("status", parent?.status?.wire ?: "unknown")
        }
        current = parent
    }
    return buildJsonArray { entries.forEach { add(it) } }
}

internal val FEEDBACK_SOURCES = setOf("chat", "compare", "api", "mcp")

/** The longest slice of a model id echoed back to a client. */
private const val MAX_MODEL_ID_ECHO = 96
private const val MAX_LINEAGE_DEPTH = 16

/** Run one import-progress re-hash to completion, logging the outcome. */
internal suspend fun rehash(registry: LocalModelRegistry, id: String) {
    try {
        var last: ImportProgress? = null
        // Only the final emitted progress is kept; a failure reported as a last `Failed` element
        // does not throw.
        registry.rehash(id).collect { last = it }
        if (last is ImportProgress.Failed) {
            // The explicit casts are needed because `last` is a local var captured and reassigned
            // inside the collect lambda, which rules out a smart cast.
            Logger.w(TAG, "rehash of $id failed: ${(last as ImportProgress.Failed).code}: ${(last as ImportProgress.Failed).message}")
        }
    } catch (e: CancellationException) {
        // On the JVM a coroutine's cancellation exception is this type, so it is rethrown to let
        // the re-hash job stop instead of being logged as a failure below.
        throw e
    } catch (e: Exception) {
        Logger.w(TAG, "rehash of $id failed: ${e.firstLine()}", e)
    }
}

private const val TAG = "LocalModelRoutes"
