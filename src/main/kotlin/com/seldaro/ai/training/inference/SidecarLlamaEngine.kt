package com.seldaro.ai.training.inference

import com.seldaro.ai.ai.ChatMessage
import com.seldaro.ai.engine.inference.ModelLoadException
import com.seldaro.ai.llama.ChatParams
import com.seldaro.ai.llama.GenerationParams
import com.seldaro.ai.llama.LlamaConfig
import com.seldaro.ai.llama.LlamaEngine
import com.seldaro.ai.llama.LlamaToken
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.readUTF8Line
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * [LlamaEngine] backed by the llama.cpp `llama-server` [sidecar][LlamaServerSidecar].
 */
class SidecarLlamaEngine(private val sidecar: LlamaServerSidecar) : LlamaEngine {

    override val isSupported: Boolean = true

    override val isLoaded: StateFlow<Boolean> = sidecar.isLoaded
    override val loadedModelId: StateFlow<String?> = sidecar.loadedModelId
    override val lastError: StateFlow<String?> = sidecar.lastError

    /**
     * Read on every access; null while no session is running.
     */
    override val backendLabel: String? get() = sidecar.currentSession()?.backendLabel

    override val offloadedLayers: StateFlow<Pair<Int, Int>?> = sidecar.offloadedLayers

    override suspend fun load(modelId: String, modelFilePath: String, config: LlamaConfig) {
        sidecar.ensureLoaded(
            SidecarModel(
                modelId = modelId,
                modelPath = modelFilePath,
                adapters = config.loraAdapters,
                contextTokens = config.contextTokens,
                gpuLayers = config.gpuLayers,
                chatTemplate = config.chatTemplate,
                useMmap = config.useMmap,
            ),
        )
    }

    /**
     * Raw completion: the already rendered prompt is posted to `/completion` as is.
     */
    override fun generate(prompt: String, params: GenerationParams): Flow<LlamaToken> = flow {
        val session = sidecar.ensureRunning()
        val body = buildJsonObject {
            put("prompt", prompt)
            put("n_predict", params.maxTokens)
            put("temperature", params.temperature)
            put("top_k", params.topK)
            put("top_p", params.topP)
            if (params.stopSequences.isNotEmpty()) {
                putJsonArray("stop") { params.stopSequences.forEach { add(JsonPrimitive(it)) } }
            }
            put("stream", true)
            put("cache_prompt", true)
            loraField(session, scales = null)?.let { put("lora", it) }
        }

        var stoppedAt: String? = null
        val ended = try {
            stream(session, COMPLETION_PATH, body) { chunk ->
                val piece = (chunk["content"] as? JsonPrimitive)?.contentOrNull.orEmpty()
                if (piece.isNotEmpty()) emit(LlamaToken(text = piece, isFinal = false, finishReason = null))
                val stopped = (chunk["stop"] as? JsonPrimitive)?.booleanOrNull == true
                if (stopped) {
                    // The stop type is read only from the chunk that reports the stop.
                    stoppedAt = finishReason((chunk["stop_type"] as? JsonPrimitive)?.contentOrNull)
                }
                stopped
            }
        } catch (rejected: RequestRejected) {
            throw rejected.toModelLoadException()
        }
        // The stream closed with neither a stop chunk nor `[DONE]`.
        if (!ended) throw truncated(session)
        // If the end came from `[DONE]` without a stop chunk, the finish reason defaults to
        // "stop".
        emit(LlamaToken(text = "", isFinal = true, finishReason = stoppedAt ?: "stop"))
    }

    /**
     * Chat completion over `/v1/chat/completions`.
     *
     * Some templates refuse a `system` turn. When the server says so and nothing had been emitted
     * yet, the request is sent once more with the system turn folded into the conversation.
     */
    override fun chat(messages: List<ChatMessage>, params: ChatParams): Flow<String> = flow {
        val session = sidecar.ensureRunning()
        // Built outside `runCatching`, so an invalid scale fails at once and is never taken for a
        // system-role refusal.
        val lora = loraField(session, params.loraScales)
        var emittedAny = false

        val first = runCatching {
            streamChat(session, TemplateMessages.from(messages), params, lora) { piece ->
                // Set before emitting, so a failure after any text has left the engine is never retried.
                emittedAny = true
                emit(piece)
            }
        }
        val error = first.exceptionOrNull() ?: return@flow
        // `runCatching` also catches cancellation, so it is rethrown here and not reported as a
        // chat failure.
        if (error is CancellationException) throw error
        val refusedSystem = error is RequestRejected && error.refusesSystemRole()
        // A retry happens only when all three hold: no text was emitted, the server refused the
        // system role, and there is a system turn to fold. Otherwise the first error is surfaced.
        if (emittedAny || !refusedSystem || !TemplateMessages.hasSystem(messages)) {
            throw publicError(error)
        }
        try {
            // This retry is the last attempt: a rejection here is surfaced and never retried
            // again.
            streamChat(session, TemplateMessages.from(messages, true), params, lora) { emit(it) }
        } catch (rejected: RequestRejected) {
            throw rejected.toModelLoadException()
        }
    }

    override suspend fun unload() {
        sidecar.unload()
    }

    private suspend fun streamChat(
        session: SidecarSession,
        turns: List<TemplateMessage>,
        params: ChatParams,
        lora: JsonArray?,
        onText: suspend (String) -> Unit,
    ) {
        val body = buildJsonObject {
            put("messages", TemplateMessages.toJson(turns))
            put("stream", true)
            put("temperature", params.temperature)
            params.maxTokens?.let { put("max_tokens", it) }
            if (params.stop.isNotEmpty()) {
                putJsonArray("stop") { params.stop.forEach { add(JsonPrimitive(it)) } }
            }
            lora?.let { put("lora", it) }
        }
        var finished = false
        val ended = stream(session, CHAT_PATH, body) { chunk ->
            val choice = (chunk["choices"] as? JsonArray)?.firstOrNull() as? JsonObject
            val delta = choice?.get("delta") as? JsonObject
            val piece = (delta?.get("content") as? JsonPrimitive)?.contentOrNull
            if (!piece.isNullOrEmpty()) onText(piece)
            if ((choice?.get("finish_reason") as? JsonPrimitive)?.contentOrNull != null) {
                finished = true
            }
            // Returns false so reading continues to `[DONE]`, and `finished` records whether a
            // finish reason was ever seen.
            false
        }
        // A stream that stops without ever reporting its end is a failure, not a short answer.
        if (ended || finished) return
        throw truncated(session)
    }

    /**
     * Streams one request to the sidecar and hands each event's JSON to [onChunk].
     *
     * Returns whether the stream ended, either because [onChunk] reported its end or because
     * `[DONE]` arrived.
     */
    private suspend fun stream(
        session: SidecarSession,
        path: String,
        body: JsonObject,
        onChunk: suspend (JsonObject) -> Boolean,
    ): Boolean {
        var ended = false
        try {
            // `preparePost` keeps the response streaming, so each event is handled as it arrives.
            sidecar.http.preparePost(session.baseUrl + path) {
                header("Authorization", "Bearer ${session.apiKey}")
                contentType(ContentType.Application.Json)
                accept(ContentType.Text.EventStream)
                setBody(body.toString())
            }.execute { response ->
                if (!response.status.isSuccess()) {
                    throw RequestRejected(response.status.value, response.bodyAsText())
                }
                val channel = response.bodyAsChannel()
                // Reading stops as soon as [onChunk] returns true, so lines after the end marker
                // are never read.
                while (!ended) {
                    val line = channel.readUTF8Line() ?: break
                    // Blank separators and any non-`data:` lines of the event stream carry no
                    // payload.
                    if (!line.startsWith("data:")) continue
                    val payload = line.removePrefix("data:").trim()
                    if (payload == DONE) {
                        ended = true
                        break
                    }
                    // A payload that parses but is not a JSON object is skipped rather than
                    // failing the stream.
                    val chunk = Json.parseToJsonElement(payload) as? JsonObject ?: continue
                    // An error object can arrive inside a successful (2xx) stream, so it is raised
                    // as a rejection with a fixed status of 500.
                    if (chunk["error"] != null) throw RequestRejected(ERROR_IN_STREAM, payload)
                    // A handler failure is wrapped so the broad `Exception` catch below does not
                    // report it as a failed request or a worker crash. Cancellation passes through
                    // unwrapped so the collector's cancellation is not turned into an error.
                    ended = try {
                        onChunk(chunk)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Throwable) {
                        throw DownstreamFailure(error)
                    }
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (failure: DownstreamFailure) {
            // The handler failed, not the request: surface its own error.
            throw failure.cause ?: failure
        } catch (rejected: RequestRejected) {
            throw rejected
        } catch (error: ModelLoadException) {
            throw error
        } catch (error: Exception) {
            // When the request failed because the worker died, report that instead of the
            // connection error.
            val crash = sidecar.failureOf(session)
            // A recorded worker crash replaces the connection error, which is still passed along.
            if (crash != null) throw crash.toException(error)
            throw ModelLoadException(
                "inference_request_failed",
                "The request to llama-server failed: ${error.message ?: error::class.simpleName}",
                cause = error,
            )
        }
        return ended
    }

    /** The error for a response that closed before it finished: the worker's crash report when there is one. */
    private suspend fun truncated(session: SidecarSession): ModelLoadException {
        // A crash recorded for this session is preferred over the generic truncation error.
        sidecar.failureOf(session)?.toException()?.let { return it }
        return ModelLoadException(
            code = "inference_request_failed",
            message = "llama-server closed the response before it finished.",
            hint = "See the inference runtime log (${session.logFile}).",
        )
    }

    private fun publicError(error: Throwable): Throwable =
        if (error is RequestRejected) error.toModelLoadException() else error

    /**
     * The llama-server LoRA payload for this session, or `null` when the model has no adapters.
     *
     * When [scales] is given, an adapter it does not name is sent at zero.
     */
    internal fun loraField(session: SidecarSession, scales: Map<Int, Float>?): JsonArray? {
        val adapters = session.model.adapters
        // A scale for an adapter id this model was not loaded with is refused unless it is zero.
        scales?.keys?.firstOrNull { it !in adapters.indices }?.let { id ->
            require(scales.getValue(id) == 0f) {
                "loraScales names adapter $id, but '${session.model.modelId}' was loaded with ${adapters.size} adapter(s)."
            }
        }
        // The check above runs before this return, so a model without adapters still refuses a
        // non-zero scale.
        if (adapters.isEmpty()) return null
        return buildJsonArray {
            adapters.forEachIndexed { id, adapter ->
                add(
                    buildJsonObject {
                        put("id", id)
                        // With scales, only the adapters they name are active. Without scales, as
                        // in `generate`, each adapter keeps its loaded scale.
                        put("scale", if (scales != null) scales[id] ?: 0f else adapter.scale)
                    },
                )
            }
        }
    }

    /** A non-success answer from llama-server, read from its `error` object when it sent one. */
    private class RequestRejected(val status: Int, val body: String) : RuntimeException("llama-server answered $status") {
        /**
         * The body may not be JSON at all, so a parse failure leaves `error` null instead of
         * throwing.
         */
        private val error = runCatching {
            (Json.parseToJsonElement(body) as? JsonObject)?.get("error") as? JsonObject
        }.getOrNull()

        /** What the server itself reports. */
        val serverMessage: String =
            (error?.get("message") as? JsonPrimitive)?.contentOrNull
                ?: body.take(MAX_ERROR_TEXT).ifBlank { "HTTP $status" }

        val type: String? = (error?.get("type") as? JsonPrimitive)?.contentOrNull

        /** Whether the template refused the `system` role. */
        fun refusesSystemRole(): Boolean {
            val text = serverMessage.lowercase()
            // Text matching only: "System role not supported" matches, while a message naming only
            // "system" does not.
            return "system" in text && ("role" in text || "not supported" in text)
        }

        fun toModelLoadException(): ModelLoadException =
            if (type == EXCEED_CONTEXT) {
                ModelLoadException(
                    code = "context_length_exceeded",
                    message = "The conversation does not fit the loaded context: $serverMessage",
                    hint = "Start a new conversation or raise the context size.",
                    cause = this,
                )
            } else {
                ModelLoadException(
                    code = "inference_request_failed",
                    message = "llama-server refused the request ($status): $serverMessage",
                    cause = this,
                )
            }
    }

    /** Wraps an exception thrown by a chunk handler, so it is not taken for a failed request. */
    private class DownstreamFailure(cause: Throwable) : RuntimeException(cause)

    private companion object {
        private const val CHAT_PATH = "/v1/chat/completions"
        private const val COMPLETION_PATH = "/completion"
        private const val DONE = "[DONE]"
        private const val EXCEED_CONTEXT = "exceed_context_size_error"
        private const val ERROR_IN_STREAM = 500
        private const val MAX_ERROR_TEXT = 500

        /**
         * "limit" maps to "length"; any other value, or null, maps to "stop".
         */
        fun finishReason(stopType: String?): String = if (stopType == "limit") "length" else "stop"
    }
}
