package com.seldaro.ai.training.remote

import com.seldaro.ai.ai.SseParser
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.trainingJson
import io.ktor.client.HttpClient
import io.ktor.client.request.accept
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Client for the OpenAI-compatible chat surface of a remote backend: streamed chat
 * completions over `/v1/chat/completions`, the one-shot variant, plain completions, and
 * the model load/unload calls.
 *
 * Two different timeouts guard one exchange:
 *
 *  - A one-shot (non-streaming) call is a single request → single response, so it gets
 *    [requestTimeoutMillis] as its deadline.
 *  - A streaming call is given no practical deadline ([Long.MAX_VALUE]), so a completion
 *    runs until the backend closes the stream.
 *
 * Every non-2xx answer is mapped through the shared [RemoteErrors] mapping.
 */
class RemoteChatClient(
    endpoint: String,
    val credentials: RemoteCredentialBootstrap,
    http: HttpClient,
    /**
     * Deadline for a ONE-SHOT request/response call — never applied to a streaming call.
     */
    private val requestTimeoutMillis: Long = 5 * 60_000L,
) {
    private val remote = RemoteHttp(endpoint, credentials, http)

    val endpoint: String get() = remote.base

    /** The model catalog; entries that fail to decode are skipped. */
    suspend fun models(): List<RemoteModel> {
        val body = request(HttpMethod.Get, "/v1/models", null)
        val root = parseObject(body, "/v1/models")
        val data = root["data"] as? JsonArray
            ?: throw protocolError("/v1/models answered without a data list")
        return data.mapNotNull { element ->
            (element as? JsonObject)?.let {
                // A malformed entry is dropped silently. If every entry is malformed, the catalog
                // comes back empty instead of failing.
                runCatching { trainingJson.decodeFromJsonElement(RemoteModel.serializer(), it) }.getOrNull()
            }
        }
    }

    /**
     * Stream one chat turn (`stream:true`). Emits [RemoteChatEvent.Opened] once the backend
     * answers with a stream (carrying the backend handle), [RemoteChatEvent.Delta] per
     * content piece, and a terminal [RemoteChatEvent.Completed] once the stream ends or the
     * `[DONE]` marker arrives.
     */
    fun chat(request: RemoteChatRequest): Flow<RemoteChatEvent> = channelFlow {
        // The streaming exchange gets no practical deadline. It runs until the stream closes or
        // the collector cancels.
        remote.exchange(timeoutMillis = Long.MAX_VALUE, configure = {
            method = HttpMethod.Post
            url(remote.url(CHAT_PATH))
            accept(ContentType.Text.EventStream)
            setBody(TextContent(body(request, stream = true).toString(), ContentType.Application.Json))
        }) { response ->
            if (!response.status.isSuccess()) throw remote.errorFor(response)
            val backend = backendOf(response)
            // Opened is sent only after the status check, so a failed request never emits it. The
            // backend handle is null when the header is absent.
            send(RemoteChatEvent.Opened(backend))
            val content = StringBuilder()
            var finishReason: String? = null
            SseParser(response.bodyAsChannel())
                .parseEvents()
                .takeWhile { event ->
                    val payload = event.data.trim()
                    when {
                        // Returning false ends takeWhile, which stops collecting the SSE events.
                        // Anything the backend sends after `[DONE]` is never read, and Completed
                        // is still sent below.
                        payload == DONE -> false
                        // An event with blank data, such as one carrying only a comment or an
                        // event name, is skipped and the stream keeps going.
                        payload.isEmpty() -> true
                        else -> {
                            val chunk = parseObject(payload, CHAT_PATH)
                            // An in-stream error object is mapped like an HTTP error body.
                            (chunk["error"] as? JsonObject)?.let {
                                // The HTTP status has already passed as 2xx here, so the mapping
                                // gets that opening status together with the in-stream error
                                // payload, and the flow ends with that exception.
                                throw RemoteErrors.fromBody(response.status, payload, remote.base)
                            }
                            // Only the first choice is read. Any other choices in a chunk are
                            // ignored.
                            val choice = (chunk["choices"] as? JsonArray)?.firstOrNull() as? JsonObject
                            val delta = (choice?.get("delta") as? JsonObject)
                                ?.let { it.stringOrNull("content") }
                            // A chunk with no text, such as a role-only first delta or a final
                            // chunk, produces no Delta event.
                            if (!delta.isNullOrEmpty()) {
                                content.append(delta)
                                send(RemoteChatEvent.Delta(delta))
                            }
                            // The finish reason is only overwritten by a chunk that carries a
                            // string value. A JSON null or a missing key in a later chunk leaves
                            // the earlier reason in place.
                            if (choice != null) choice.stringOrNull("finish_reason")?.let { finishReason = it }
                            true
                        }
                    }
                }
                .collect { }
            // Completed is reached both when `[DONE]` arrives and when the body simply ends. Its
            // content is every delta joined in order. If an error was thrown, Completed is never
            // sent.
            send(RemoteChatEvent.Completed(content.toString(), backend, finishReason))
        }
    }

    /** The same turn without streaming — one request, one JSON body. */
    suspend fun chatOnce(request: RemoteChatRequest): RemoteChatResult =
        remote.exchange(timeoutMillis = requestTimeoutMillis, configure = {
            method = HttpMethod.Post
            url(remote.url(CHAT_PATH))
            accept(ContentType.Application.Json)
            setBody(TextContent(body(request, stream = false).toString(), ContentType.Application.Json))
        }) { response ->
            val text = response.bodyAsText()
            // The body is read before the status check so that the error mapping can see the
            // backend's error text.
            if (!response.status.isSuccess()) {
                throw RemoteErrors.fromBody(response.status, text, remote.base)
            }
            val root = parseObject(text, CHAT_PATH)
            val choice = (root["choices"] as? JsonArray)?.firstOrNull() as? JsonObject
                ?: throw protocolError("$CHAT_PATH answered without choices")
            // A choice without a string message content yields an empty result rather than a
            // protocol error.
            val message = (choice["message"] as? JsonObject)?.stringOrNull("content") ?: ""
            RemoteChatResult(
                text = message,
                backend = backendOf(response),
                finishReason = choice.stringOrNull("finish_reason"),
                model = root.stringOrNull("model"),
            )
        }

    /** Plain text completion (`/v1/completions`, non-streaming). */
    suspend fun complete(model: String, prompt: String, maxTokens: Int? = null): RemoteChatResult =
        remote.exchange(timeoutMillis = requestTimeoutMillis, configure = {
            method = HttpMethod.Post
            url(remote.url(COMPLETIONS_PATH))
            accept(ContentType.Application.Json)
            val body = buildJsonObject {
                put("model", model)
                put("prompt", prompt)
                // max_tokens appears in the body only when a value is given.
                maxTokens?.let { put("max_tokens", it) }
            }
            setBody(TextContent(body.toString(), ContentType.Application.Json))
        }) { response ->
            val text = response.bodyAsText()
            if (!response.status.isSuccess()) {
                throw RemoteErrors.fromBody(response.status, text, remote.base)
            }
            val root = parseObject(text, COMPLETIONS_PATH)
            val choice = (root["choices"] as? JsonArray)?.firstOrNull() as? JsonObject
                ?: throw protocolError("$COMPLETIONS_PATH answered without choices")
            RemoteChatResult(
                text = choice.stringOrNull("text") ?: "",
                backend = backendOf(response),
                finishReason = choice.stringOrNull("finish_reason"),
                model = root.stringOrNull("model"),
            )
        }

    /**
     * Load a model onto the backend (`POST /v1/models/{id}/load`). A blank or non-object
     * answer yields an empty object.
     */
    suspend fun load(modelId: String): JsonObject {
        // The model id is passed through RemoteHttp.segment before it goes into the path. The
        // request body is an empty JSON object.
        val body = request(HttpMethod.Post, "/v1/models/${RemoteHttp.segment(modelId)}/load", "{}")
        return parseObjectOrEmpty(body)
    }

    /** Unload a model from the backend (`POST /v1/models/{id}/unload`). Same answer rule as [load]. */
    suspend fun unload(modelId: String): JsonObject {
        val body = request(HttpMethod.Post, "/v1/models/${RemoteHttp.segment(modelId)}/unload", "{}")
        return parseObjectOrEmpty(body)
    }

    // --- helpers --------------------------------------------------------------------

    /**
     * The shared one-shot exchange: request deadline, JSON accept header, optional JSON
     * body; the answer is read as text and non-2xx answers are mapped through [RemoteErrors].
     */
    private suspend fun request(
        method: HttpMethod,
        path: String,
        jsonBody: String?,
    ): String = remote.exchange(timeoutMillis = requestTimeoutMillis, configure = {
        this.method = method
        url(remote.url(path))
        accept(ContentType.Application.Json)
        if (jsonBody != null) setBody(TextContent(jsonBody, ContentType.Application.Json))
    }) { response ->
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw RemoteErrors.fromBody(response.status, text, remote.base)
        }
        text
    }

    private fun body(request: RemoteChatRequest, stream: Boolean): JsonObject = buildJsonObject {
        put("model", request.model)
        put("messages", buildJsonArray {
            request.messages.forEach { message ->
                add(buildJsonObject {
                    put("role", message.role)
                    put("content", message.content)
                })
            }
        })
        put("stream", stream)
        // The optional fields are left out entirely when they are null. A non-null but empty stop
        // list is still sent as an empty array.
        request.maxTokens?.let { put("max_tokens", it) }
        request.temperature?.let { put("temperature", it) }
        request.stop?.let { stops ->
            put("stop", buildJsonArray { stops.forEach { add(JsonPrimitive(it)) } })
        }
    }

    /**
     * A body that must be a JSON object: anything else (unparseable text, a top-level
     * array, a scalar) is a protocol failure.
     */
    private fun parseObject(body: String, path: String): JsonObject {
        // Any parse failure becomes the same protocol error, and the parser's own exception is
        // dropped.
        val element = runCatching { trainingJson.parseToJsonElement(body) }.getOrNull()
        return element as? JsonObject
            ?: throw protocolError("$path answered something that is not a JSON object")
    }

    /** Load/unload bodies: blank or non-object means empty, never failure. */
    private fun parseObjectOrEmpty(body: String): JsonObject =
        if (body.isBlank()) JsonObject(emptyMap())
        else runCatching { trainingJson.parseToJsonElement(body) }.getOrNull() as? JsonObject
            ?: JsonObject(emptyMap())

    /**
     * Protocol failures are marked not retryable, and the endpoint is appended to the message.
     */
    private fun protocolError(message: String): TrainingException = TrainingException(
        code = "remote_protocol_error",
        message = "$message ($endpoint)",
        hint = FailureCodes.remedy("remote_protocol_error"),
        retryable = false,
    )

    /**
     * Only JSON string primitives count. Numbers, booleans and JSON null all give null.
     */
    private fun JsonObject.stringOrNull(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    companion object {
        const val CHAT_PATH = "/v1/chat/completions"
        const val COMPLETIONS_PATH = "/v1/completions"
        const val BACKEND_HEADER = "x-seldaro-backend"
        private const val DONE = "[DONE]"

        /**
         * Ktor's header lookup ignores case, so any casing of the header name matches.
         */
        internal fun backendOf(response: HttpResponse): String? = response.headers[BACKEND_HEADER]
    }
}
