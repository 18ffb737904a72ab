package com.seldaro.ai.server

import com.seldaro.ai.engine.EngineModelsResponse
import com.seldaro.ai.engine.ModelInstallId
import com.seldaro.ai.engine.inference.InferenceRouter
import com.seldaro.ai.engine.inference.ModelLoadException
import com.seldaro.ai.engine.inference.RouteDecision
import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.engine.registry.LocalModelRegistry
import com.seldaro.ai.engine.registry.ModelFormat
import com.seldaro.ai.engine.registry.ModelKind
import com.seldaro.ai.llama.ChatParams
import com.seldaro.ai.llama.GenerationParams
import com.seldaro.ai.llama.LlamaEngine
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.RetryPolicy
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.response.respondText
import io.ktor.server.response.respondTextWriter
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Resolves and runs OpenAI-compatible requests for registry-managed models: resolving the
 * requested id, loading it, naming its backend, and shaping its answer.
 */
@Suppress("LongParameterList")
internal class RegistryOpenAiRouting(
    private val registry: LocalModelRegistry,
    private val router: InferenceRouter?,
    private val tokenCount: (String) -> Int,
    private val activeGenerations: AtomicInteger,
    private val recordUsage: suspend (model: String, promptTokens: Long, completionTokens: Long) -> Unit,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    /**
     * The envelope an OpenAI-compatible client expects:
     * - [CHAT] means `choices[0].message.content`, streamed as `delta.content`, object
     *   `chat.completion`/`chat.completion.chunk`;
     * - [COMPLETION] is the *legacy* `/v1/completions` shape: `choices[0].text`, streamed as
     *   `choices[0].text`, object `text_completion`.
     */
    internal enum class ResponseShape { CHAT, COMPLETION }

    /** Time of the last registry fallback inside [record]; at most one per [MISS_RESCAN_MILLIS]. */
    private val lastMissRescanAt = AtomicLong(Long.MIN_VALUE)

    /**
     * Whether [requested] names a registry model, an engine model, or nothing. A registry miss
     * falls through to the engine-model listing; only a miss nowhere is an
     * [OpenAiTarget.Unknown] verdict.
     *
     * The registry fallback is rate-limited ([MISS_RESCAN_MILLIS]), and an id that is not a
     * valid install id never triggers it.
     */
    suspend fun resolve(
        requested: String,
        engineModels: suspend () -> EngineModelsResponse?,
        loadedAliases: Boolean = true,
    ): OpenAiTarget {
        // The trimmed id is what is matched everywhere below.
        val id = requested.trim()
        // A loaded-model alias names the router's loaded model, else the engine's first loaded one.
        if (loadedAliases && id in LOADED_MODEL_ALIASES) {
            // If the loaded id has no registry record, the alias falls back to the engine's loaded
            // list.
            router?.loadedModelId?.value?.let { loaded -> record(loaded)?.let { return OpenAiTarget.Registry(it) } }
            val engine = engineModels()
            // A loaded-model alias names nothing when the engine reports no loaded model or cannot
            // be reached.
            return engine?.loaded?.firstOrNull()?.let { OpenAiTarget.Engine(it) }
                ?: OpenAiTarget.Unknown(requested)
        }
        // The registry is consulted before the engine listing, so a registry id shadows an engine
        // model with the same id.
        record(id)?.let { return OpenAiTarget.Registry(it) }

        // An engine listing that cannot be fetched makes the id unknown.
        val engine = engineModels() ?: return OpenAiTarget.Unknown(id)
        val known =
            engine.available.any { it.id == id } ||
                engine.loaded.contains(id)
        return if (known) OpenAiTarget.Engine(id) else OpenAiTarget.Unknown(id)
    }

    /** Live registry record for [id], with at most one rescan per [MISS_RESCAN_MILLIS]. */
    private suspend fun record(id: String): LocalModelRecord? {
        // An id that fails install-id validation never reaches the registry and never spends the
        // rescan budget.
        if (!ModelInstallId.isValid(id)) return null
        // A hit in the live snapshot, by id or by alias, never spends the rescan budget.
        registry.records.value.firstOrNull { it.id == id || id in it.aliases }?.let { return it }
        val now = clock()
        val last = lastMissRescanAt.get()
        // The MIN_VALUE check also keeps `now - last` from overflowing. With last = 10_000, a miss
        // at 14_999 is skipped and one at 15_000 rescans.
        if (last != Long.MIN_VALUE && now - last < MISS_RESCAN_MILLIS) return null
        // Only the caller that wins the compare-and-set rescans.
        if (!lastMissRescanAt.compareAndSet(last, now)) return null
        return try {
            registry.get(id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A lookup failure resolves the id as unknown rather than failing the request.
            Logger.w(TAG, "registry lookup of $id failed: ${e.firstLine()}")
            // The compare-and-set already stamped `now`, so a failed lookup uses up the rescan
            // slot just as a successful one does.
            null
        }
    }

    /** OpenAI model rows: id = install id, owner [OWNED_BY], epoch-seconds created date. */
    suspend fun modelRows(): List<JsonObject> {
        // An empty live index triggers one refresh.
        val records = registry.records.value.ifEmpty { registry.refresh() }
        val loadedId = router?.loadedModelId?.value
        // The file-mtime reads in createdSeconds run on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            records.map { record ->
                buildJsonObject {
                    put("id", record.id)
                    put("object", "model")
                    put("created", createdSeconds(record))
                    put("owned_by", OWNED_BY)
                    putJsonArray("capabilities") { capabilitiesOf(record).forEach { add(it) } }
                    put("loaded", record.id == loadedId)
                }
            }
        }
    }

    /** What [record] can serve; empty when it cannot be run. */
    internal fun capabilitiesOf(record: LocalModelRecord): List<String> {
        // Only GGUF weights are runnable here: a runnable GGUF, or a GGUF adapter.
        val generatable =
            record.isRunnableGguf() ||
                (record.kind == ModelKind.ADAPTER_GGUF && record.format == ModelFormat.GGUF)
        if (!generatable) return emptyList()
        return when {
            // The embedding task is checked first, so an embedding model with a chat template is
            // still embedding-only.
            record.task == TASK_EMBEDDING -> listOf(TASK_EMBEDDING)
            // A chat task or a chat template makes the model chat-capable; otherwise completion-only.
            record.task == TASK_CHAT || record.hasChatTemplate -> listOf(TASK_CHAT, TASK_COMPLETION)
            else -> listOf(TASK_COMPLETION)
        }
    }

    /** Install time (file mtime) as epoch seconds; 0 when it cannot be read. */
    internal fun createdSeconds(record: LocalModelRecord): Long =
        try {
            // A missing file yields 0 from `lastModified`, just as a denied read does. For
            // example, 12_345 ms becomes 12 s.
            File(record.path).lastModified() / MILLIS_PER_SECOND
        } catch (_: SecurityException) {
            0L
        }

    /** Loads [record] into memory. */
    suspend fun respondLoad(
        call: ApplicationCall,
        reqId: String,
        record: LocalModelRecord,
    ) {
        val engine = loadEngine(call, reqId, record) ?: return
        // The header is set before any body is written, while headers can still change.
        call.response.header("x-seldaro-backend", backendOf(engine, record))
        val body =
            buildJsonObject {
                put("id", reqId)
                put("status", "loaded")
                put("model", record.id)
            }.toString()
        call.respondText(body, ContentType.Application.Json)
    }

    /** Unloads the engine if [record] is the loaded model. Idempotent. */
    suspend fun respondUnload(
        call: ApplicationCall,
        reqId: String,
        record: LocalModelRecord,
    ) {
        val locator = router
        // `wasLoaded` is read before unloading, so the response reports the state the request
        // found.
        val wasLoaded = locator != null && locator.loadedModelId.value == record.id
        if (wasLoaded && locator != null) {
            try {
                // `unloadAll` is called only when this record is the loaded model; an unload of
                // any other id changes nothing and answers `was_loaded` false.
                locator.unloadAll()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An unload failure is answered as a retryable 500.
                return respondOpenAiError(
                    call,
                    HttpStatusCode.InternalServerError,
                    reqId,
                    "inference_request_failed",
                    "Failed to unload ${record.id}: ${e.firstLine()}",
                    remedy = null,
                    retryable = true,
                )
            }
        }
        val body =
            buildJsonObject {
                put("id", reqId)
                put("status", "unloaded")
                put("model", record.id)
                put("was_loaded", wasLoaded)
            }.toString()
        call.respondText(body, ContentType.Application.Json)
    }

    suspend fun respondChat(
        call: ApplicationCall,
        reqId: String,
        record: LocalModelRecord,
        messages: JsonArray,
        stream: Boolean,
        sampling: OpenAiSampling,
    ) {
        val engine = loadEngine(call, reqId, record) ?: return
        call.response.header("x-seldaro-backend", backendOf(engine, record))
        val pairs = openAiMessages(messages)
        // `max_tokens` is passed as the client sent it, possibly null; the completion default cap
        // does not apply to chat.
        val params = ChatParams(sampling.maxTokens, sampling.temperature.toFloat(), sampling.stop)
        // Only message contents, joined by newlines, are counted; roles and template tokens are
        // not included.
        val promptTokens = tokenCount(pairs.joinToString("\n") { contentOf(it) }).toLong()
        generate(
            call,
            reqId,
            record.id,
            engine.chat(pairs, params),
            stream,
            promptTokens,
            ResponseShape.CHAT,
        )
    }

    /**
     * The legacy `/v1/completions` shape: a raw prompt rather than a message array.
     *
     * The prompt is read, tokenized and discarded: it is neither echoed in the response nor
     * logged. The only things this path persists are the counters [recordUsage] books: a model
     * id and two integers.
     */
    @Suppress("CyclomaticComplexMethod", "ReturnCount")
    suspend fun respondCompletion(
        call: ApplicationCall,
        reqId: String,
        record: LocalModelRecord,
        prompt: String,
        stream: Boolean,
        sampling: OpenAiSampling,
    ) {
        val engine = loadEngine(call, reqId, record) ?: return
        call.response.header("x-seldaro-backend", backendOf(engine, record))
        // Without a client `max_tokens` the generation is capped at DEFAULT_COMPLETION_TOKENS.
        val maxTokens = sampling.maxTokens ?: DEFAULT_COMPLETION_TOKENS
        val params =
            GenerationParams(
            maxTokens = maxTokens,
            temperature = sampling.temperature.toFloat(),
            stopSequences = sampling.stop,
        )
        val pieces =
            engine
                .generate(prompt, params)
                .map { it.text }
                .filter { it.isNotEmpty() }
                .map(CompletionPostProcessor::process)
        generate(call, reqId, record.id, pieces, stream, tokenCount(prompt).toLong(), ResponseShape.COMPLETION)
    }

    /** 404 in OpenAI's shape: a wrong id must fail loudly. */
    suspend fun respondUnknown(
        call: ApplicationCall,
        reqId: String,
        requested: String,
    ) {
        // The offending id is request-controlled; cap what is echoed back.
        val shown = requested.trim().take(MAX_ID_ECHO)
        // The alias test uses the trimmed, capped id, so an alias request gets the "nothing
        // loaded" message.
        val message =
            if (shown in LOADED_MODEL_ALIASES) {
                "No model is loaded on this host, so '${requested.trim()}' names nothing"
            } else {
                "The model '$shown' does not exist on this host"
            }
        respondOpenAiError(
            call,
            HttpStatusCode.NotFound,
            reqId,
            "model_not_found",
            message,
            remedy = "GET /v1/models lists the models this host serves; send one of those ids",
            retryable = false,
        )
    }

    /**
     * Loads [record] via the [InferenceRouter]. A failure is answered here and `null` returned,
     * so callers just `?: return`.
     */
    private suspend fun loadEngine(
        call: ApplicationCall,
        reqId: String,
        record: LocalModelRecord,
    ): LlamaEngine? {
        val locator = router
        if (locator == null) {
            respondOpenAiError(
                call,
                HttpStatusCode.ServiceUnavailable,
                reqId,
                "inference_runtime_missing",
                "No inference router is wired on this host, so registry model ${record.id} cannot be served",
                FailureCodes.remedy("inference_runtime_missing"),
                false,
            )
            return null
        }
        return try {
            locator.engineFor(record.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ModelLoadException) {
            // The loader's own code and hint are passed through, and the status comes from
            // statusForLoadCode.
            respondLoadFailure(call, reqId, e.code, e.message ?: e.code, e.hint)
            null
        } catch (e: Exception) {
            Logger.w(TAG, "loading ${record.id} failed: ${e.firstLine()}", e)
            // An unexpected load error is reported under `model_load_failed`, with only the first
            // line of the error shown to the client.
            respondLoadFailure(call, reqId, "model_load_failed", "Could not load ${record.id}: ${e.firstLine()}", null)
            null
        }
    }

    /** Value of the `x-seldaro-backend` header: the path serving [record]. */
    private suspend fun backendOf(
        engine: LlamaEngine,
        record: LocalModelRecord,
    ): String {
        // A non-blank engine label wins; otherwise the router's decision names the backend.
        engine.backendLabel?.takeIf { it.isNotBlank() }?.let { return it }
        val route =
            try {
                // A routing error only degrades the header to "unknown"; it never fails a request
                // whose engine is already loaded.
                router?.route(record.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return UNKNOWN_LABEL
            }
        return when (route) {
            is RouteDecision.Sidecar -> SIDECAR_LABEL
            is RouteDecision.InProcess -> IN_PROCESS_LABEL
            else -> UNKNOWN_LABEL
        }
    }

    /**
     * Answers from [pieces] while counted in [activeGenerations], streamed or whole, and books
     * one usage row on completion.
     */
    private suspend fun generate(
        call: ApplicationCall,
        reqId: String,
        model: String,
        pieces: Flow<String>,
        stream: Boolean,
        promptTokens: Long,
        shape: ResponseShape,
    ) {
        // The increment comes before the `try`, so the `finally` decrement pairs with it on every
        // exit, streaming or not.
        activeGenerations.incrementAndGet()
        try {
            if (stream) {
                streamPieces(call, reqId, model, pieces, promptTokens, shape)
                // The streaming path books its own usage, so this path must not book it again.
                return
            }
            // Collect FIRST, answer second: once bytes are committed to the wire the status is
            // locked at 200 — a mid-generation failure must arrive as a typed error, not a
            // silently truncated 200.
            val text = StringBuilder()
            try {
                pieces.collect { text.append(it) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return respondGenerationFailure(call, reqId, e)
            }
            val completion = if (shape == ResponseShape.COMPLETION) CompletionPostProcessor.process(text.toString()) else text.toString()
            val completionTokens = tokenCount(completion).toLong()
            // Usage is booked before the body is written, so a failed write still leaves one usage
            // row.
            recordUsage(model, promptTokens, completionTokens)
            call.respondText(
                fullBody(reqId, model, completion, promptTokens, completionTokens, shape).toString(),
                ContentType.Application.Json,
            )
        } finally {
            activeGenerations.decrementAndGet() // balanced on every path
        }
    }

    /**
     * Streams OpenAI SSE chunks.
     *
     * The first piece is pulled **before** the 200 is committed, so a failure before any token
     * is answered as a typed OpenAI error with a real status, like the non-streaming path. Only
     * a failure *after* bytes are on the wire rides as an in-stream `"error"` object.
     */
    private suspend fun streamPieces(
        call: ApplicationCall,
        reqId: String,
        model: String,
        pieces: Flow<String>,
        promptTokens: Long,
        shape: ResponseShape,
    ) = coroutineScope {
        // The buffered channel lets generation run ahead of the socket writes.
        val feed = Channel<String>(Channel.BUFFERED)
        launch {
            // Closing the feed ends the stream; a failure closes it with its cause.
            try {
                pieces.collect { feed.send(it) }
                feed.close()
            } catch (e: Throwable) {
                feed.close(e)
                // The feed is closed with the cancellation first, so the reader wakes, and the
                // cancellation is then rethrown to keep cooperative cancellation intact.
                if (e is CancellationException) throw e
            }
        }
        val text = StringBuilder()
        try {
            // A feed closed without a cause gives neither a piece nor a failure, so an empty
            // generation still opens a 200 stream and sends only `[DONE]`.
            val first = feed.receiveCatching()
            val leadFailure = first.exceptionOrNull()
            if (leadFailure != null) {
                if (leadFailure is CancellationException) throw leadFailure
                respondGenerationFailure(call, reqId, leadFailure)
                return@coroutineScope
            }
            call.respondTextWriter(contentType = ContentType.Text.EventStream) {
                var next = first
                while (true) {
                    val piece = next.getOrNull() ?: break
                    text.append(piece)
                    write("data: ${chunk(reqId, model, piece, shape)}\n\n")
                    flush()
                    next = feed.receiveCatching()
                }
                // Status is already 200: a failure becomes an explicit error object rather than a
                // silently truncated stream.
                val failure = next.exceptionOrNull()
                if (failure != null) {
                    val (code, message) = generationFailure(failure)
                    write("data: ${errorChunk(reqId, code, message)}\n\n")
                }
                // `[DONE]` is written even after an error object, so clients always see the
                // terminator.
                write("data: [DONE]\n\n")
                flush()
            }
        } finally {
            // Cancelling the feed stops the producer when the writer throws or the client goes
            // away; otherwise the scope would wait on a producer blocked in `send` with no reader.
            feed.cancel()
        }
        // This runs only after the stream closes. It counts what was written, including text sent
        // before an in-stream error. A lead failure returns early and books nothing.
        recordUsage(model, promptTokens, tokenCount(text.toString()).toLong())
    }

    /** Non-streaming success body, in whichever envelope [shape] names. */
    private fun fullBody(
        reqId: String,
        model: String,
        text: String,
        promptTokens: Long,
        completionTokens: Long,
        shape: ResponseShape,
    ): JsonObject =
        buildJsonObject {
            put("id", reqId)
            put("object", if (shape == ResponseShape.CHAT) "chat.completion" else "text_completion")
            put("model", model)
            put("created", clock() / MILLIS_PER_SECOND)
            putJsonArray("choices") {
                addJsonObject {
                    if (shape == ResponseShape.CHAT) {
                        put("index", 0)
                        putJsonObject("message") {
                            put("role", "assistant")
                            put("content", text)
                        }
                    } else {
                        put("text", text)
                        put("index", 0)
                    }
                    put("finish_reason", "stop")
                }
            }
            putJsonObject("usage") {
                put("prompt_tokens", promptTokens)
                put("completion_tokens", completionTokens)
                // The total is the sum of the two counts; for example, 12 prompt plus 30
                // completion gives 42.
                put("total_tokens", promptTokens + completionTokens)
            }
        }

    internal fun chunk(
        reqId: String,
        model: String,
        piece: String,
        shape: ResponseShape,
    ): String =
        buildJsonObject {
            put("id", reqId)
            put("object", if (shape == ResponseShape.CHAT) "chat.completion.chunk" else "text_completion")
            put("model", model)
            // Each chunk stamps its own `created`, so chunks of one stream may carry different
            // seconds.
            put("created", clock() / MILLIS_PER_SECOND)
            putJsonArray("choices") {
                addJsonObject {
                    if (shape == ResponseShape.CHAT) {
                        put("index", 0)
                        putJsonObject("delta") { put("content", piece) }
                    } else {
                        // Legacy completions stream the delta in `choices[0].text`.
                        put("text", piece)
                        put("index", 0)
                    }
                }
            }
        }.toString()

    /** The `error` object riding a chunk of a response that started as a 200. */
    internal fun errorChunk(
        reqId: String,
        code: String,
        message: String,
    ): String =
        buildJsonObject {
            put("id", reqId)
            putJsonObject("error") {
                put("message", message)
                put("type", "server_error")
                put("code", code)
                // In-stream errors carry no hint, because the response is already committed.
                put("hint", JsonNull)
                put("retryable", retryableOf(code))
            }
        }.toString()

    /** Code + message for a failure that ended generation — the loader's own for load failures. */
    internal fun generationFailure(e: Throwable): Pair<String, String> =
        when (e) {
            is ModelLoadException -> e.code to (e.message ?: e.code)
            else -> "inference_request_failed" to "Generation failed: ${e.firstLine()}"
        }

    private suspend fun respondGenerationFailure(
        call: ApplicationCall,
        reqId: String,
        e: Throwable,
    ) {
        // Load failures are not logged here; other generation failures are, with their stack.
        if (e !is ModelLoadException) {
            Logger.w(TAG, "generation failed: ${e.firstLine()}", e)
        }
        val (code, message) = generationFailure(e)
        respondLoadFailure(call, reqId, code, message, (e as? ModelLoadException)?.hint)
    }

    private suspend fun respondLoadFailure(
        call: ApplicationCall,
        reqId: String,
        code: String,
        message: String,
        runnerHint: String?,
    ) {
        respondOpenAiError(
            call,
            statusForLoadCode(code),
            reqId,
            code,
            message,
            remedy = runnerHint ?: FailureCodes.ALL[code]?.remedy,
            retryable = retryableOf(code),
        )
    }

    private suspend fun respondOpenAiError(
        call: ApplicationCall,
        status: HttpStatusCode,
        reqId: String,
        code: String,
        message: String,
        remedy: String?,
        retryable: Boolean,
    ) = call.respondOpenAiError(status, reqId, code, message, remedy, retryable)

    companion object {
        private const val TAG = "RegistryOpenAiRouting"
        private const val OWNED_BY = "seldaro-local"
        private const val TASK_CHAT = "chat"
        private const val TASK_COMPLETION = "completion"
        private const val TASK_EMBEDDING = "embedding"
        private const val SIDECAR_LABEL = "llama-server"
        private const val IN_PROCESS_LABEL = "kherud"
        private const val UNKNOWN_LABEL = "unknown"
        private const val MILLIS_PER_SECOND = 1_000L

        /** Cap on how much of a request-supplied model id is echoed into an error message. */
        private const val MAX_ID_ECHO = 96

        /** Generation cap for `/v1/completions` when the client omits `max_tokens`. */
        private const val DEFAULT_COMPLETION_TOKENS = 256

        /** Minimum spacing between registry rescans triggered by a lookup miss. */
        const val MISS_RESCAN_MILLIS = 5_000L

        /** Failures a client should retry the *same* request against. */
        private val TRANSIENT =
            setOf(
                "memory_budget_exceeded",
                "out_of_memory",
                "sidecar_crashed",
                "sidecar_start_timeout",
                "inference_request_failed",
                "model_hashing",
            )

        /**
         * A code is retryable if it is listed in TRANSIENT or the catalog marks it YES. So
         * `model_hashing` is retryable even though it maps to 409.
         */
        fun retryableOf(code: String): Boolean = code in TRANSIENT || FailureCodes.ALL[code]?.retry == RetryPolicy.YES

        /**
         * Any code not listed, including `model_load_failed`, falls through to 500.
         */
        fun statusForLoadCode(code: String): HttpStatusCode =
            when (code) {
                // A property of the model/host that will still fail on retry: report a resource
                // state conflict.
                "arch_unsupported",
                "sidecar_required",
                "model_hashing",
                "adapter_base_mismatch",
                "not_chat_loadable",
                "adapter_base_required",
                "adapter_not_model",
                "registry_kind_mismatch",
                "base_not_found",
                "file_changed",
                "file_missing",
                -> HttpStatusCode.Conflict
                // The request itself was wrong.
                "context_length_exceeded" -> HttpStatusCode.BadRequest
                "inference_request_failed" -> HttpStatusCode.BadGateway
                "out_of_memory",
                "sidecar_crashed",
                "memory_budget_exceeded",
                "sidecar_start_timeout",
                "inference_runtime_missing",
                "native_library_missing",
                -> HttpStatusCode.ServiceUnavailable
                "model_not_found" -> HttpStatusCode.NotFound
                else -> HttpStatusCode.InternalServerError
            }
    }
}
