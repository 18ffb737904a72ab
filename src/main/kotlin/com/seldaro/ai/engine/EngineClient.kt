package com.seldaro.ai.engine

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.installCertPinning
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.utils.io.readUTF8Line
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Kotlin HTTP client for the AI engine.
 *
 * ## Transport
 *
 * HTTP server on `http://localhost:PORT` (configurable via [httpPort] param).
 * The Unix socket path ([socketPath]) is stored but not used for transport.
 *
 * ## Guarantees
 *
 * - `isAvailable()` NEVER throws
 * - `getHealth()` tries up to 3 times internally, then throws
 * - `predict()` passes [PredictRequest.stream] to the engine
 * - Flow collection CANCELS the underlying HTTP request
 *
 * @param socketPath Unix socket path (default: `/tmp/seldaro-ai-engine.sock`)
 * @param httpPort HTTP listen port (default: 8089), used unless [enginePortOverride] is set.
 * @param httpClient Ktor HTTP client instance
 */
class EngineClient(
    val socketPath: String = "/tmp/seldaro-ai-engine.sock",
    httpPort: Int = 8089,
    private val httpClient: HttpClient = defaultHttpClient(),
) {
    /** The effective port — reads from [enginePortOverride] if set, otherwise uses constructor param. */
    private val httpPort: Int = enginePortOverride ?: httpPort
    /**
     * Unknown fields in engine responses are ignored, so added fields do not break decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    private val _healthState = MutableStateFlow(EngineHealth.Unknown)
    val healthState: StateFlow<EngineHealth> = _healthState.asStateFlow()

    /**
     * With SupervisorJob, a failing child does not cancel the scope for later checkers.
     */
    private val healthScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var healthChecker: Job? = null

    private val baseUrl: String
        get() = "http://localhost:$httpPort"

    // ── Health ──────────────────────────────────────────────────────────────

    /** Quick check — is the engine reachable at all? Never throws. */
    suspend fun isAvailable(): Boolean {
        return try {
            val response = httpClient.get("$baseUrl/health") {
                timeout {
                    requestTimeoutMillis = HEALTH_TIMEOUT_MS
                    connectTimeoutMillis = HEALTH_TIMEOUT_MS
                }
            }
            // Only an exact 200 counts as available, whereas the model operations accept any 2xx.
            response.status.value == 200
        } catch (_: Exception) {
            false
        }
    }

    /** Get detailed health response from the engine. Retries internally. */
    suspend fun getHealth(): EngineHealthResponse {
        var lastException: Exception? = null
        // HEALTH_RETRY_COUNT of 2 gives three attempts in total.
        repeat(HEALTH_RETRY_COUNT + 1) { attempt ->
            try {
                val response = httpClient.get("$baseUrl/health") {
                    timeout {
                        requestTimeoutMillis = HEALTH_TIMEOUT_MS
                        connectTimeoutMillis = HEALTH_TIMEOUT_MS
                    }
                }
                val health = json.decodeFromString(
                    EngineHealthResponse.serializer(),
                    response.bodyAsText()
                )
                _isConnected.value = true
                // This counter is shared with the periodic probe, so a successful detailed fetch
                // also clears a streak of probe failures.
                consecutiveHealthFailures = 0
                _healthState.value = EngineHealth.Healthy
                return health
            } catch (e: Exception) {
                lastException = e
                if (attempt < HEALTH_RETRY_COUNT) {
                    // Backoff doubles per attempt: 500 ms after the first failure, then 1000 ms
                    // after the second. No delay follows the last attempt, so a full failure waits
                    // 1500 ms plus up to three 5 s timeouts.
                    val delayMs = HEALTH_RETRY_DELAY_MS * (1 shl attempt)
                    delay(delayMs)
                }
            }
        }
        _isConnected.value = false
        // This is only reached when every attempt threw, so lastException is non-null here.
        throw lastException!!
    }

    // ── Periodic health checker ────────────────────────────────────────────

    /** Start a background job that probes the engine's health endpoint every [HEALTH_CHECK_INTERVAL_MS] ms. */
    fun startHealthChecker() {
        // This prevents a second probe loop while one is already running.
        if (healthChecker?.isActive == true) return
        healthChecker = healthScope.launch {
            while (isActive) {
                runHealthProbe()
                // The first probe runs immediately. Because the delay follows the probe, the real
                // period is the interval plus probe time, up to 15 s.
                delay(HEALTH_CHECK_INTERVAL_MS)
            }
        }
    }

    /** Stop the periodic health checker. Safe to call multiple times. */
    fun stopHealthChecker() {
        healthChecker?.cancel()
        healthChecker = null
    }

    /** Cancel the health scope. Call from the owning component's teardown. */
    fun close() {
        stopHealthChecker()
        // Once the scope is cancelled, a later startHealthChecker launches into a cancelled scope
        // and its loop never runs.
        healthScope.cancel()
    }

    private var consecutiveHealthFailures = 0

    /** Probes `/health` once and updates the connection and health state; marks Stale after repeated failures. */
    internal suspend fun runHealthProbe() {
        val ok = try {
            // This bounds the whole probe, including body handling, at HEALTH_TIMEOUT_MS. A
            // timeout yields null, which counts as a failure.
            withTimeoutOrNull(HEALTH_TIMEOUT_MS) {
                val response = httpClient.get("$baseUrl/health") {
                    timeout {
                        requestTimeoutMillis = HEALTH_TIMEOUT_MS
                        connectTimeoutMillis = HEALTH_TIMEOUT_MS
                    }
                }
                response.status.value == 200
            } ?: false
        } catch (_: Exception) {
            false
        }

        if (ok) {
            consecutiveHealthFailures = 0
            _isConnected.value = true
            _healthState.value = EngineHealth.Healthy
        } else {
            consecutiveHealthFailures += 1
            // isConnected drops on the first failure, while healthState waits for the threshold,
            // so the two can briefly disagree.
            _isConnected.value = false
            // Stale is set only after three consecutive failures, which is about 30 s at the 10 s
            // interval. The != Stale check keeps the warning to one log per failure streak.
            if (consecutiveHealthFailures >= HEALTH_FAILURE_THRESHOLD &&
                _healthState.value != EngineHealth.Stale
            ) {
                Logger.w(TAG, "Engine unreachable after $consecutiveHealthFailures consecutive probes; marking Stale")
                _healthState.value = EngineHealth.Stale
            }
        }
    }

    // ── Model management ────────────────────────────────────────────────────

    /** Load a model into the engine. */
    suspend fun loadModel(modelId: String): Boolean {
        return try {
            val response = httpClient.post("$baseUrl/models/load") {
                contentType(ContentType.Application.Json)
                setBody(modelIdBody(modelId))
                timeout {
                    requestTimeoutMillis = MODEL_OP_TIMEOUT_MS
                    connectTimeoutMillis = MODEL_OP_TIMEOUT_MS
                }
            }
            // Any 2xx is success. Non-2xx responses and transport errors both map to false.
            response.status.value in 200..299
        } catch (_: Exception) {
            false
        }
    }

    /** Unload a model from the engine. */
    suspend fun unloadModel(modelId: String): Boolean {
        return try {
            val response = httpClient.post("$baseUrl/models/unload") {
                contentType(ContentType.Application.Json)
                setBody(modelIdBody(modelId))
                timeout {
                    requestTimeoutMillis = MODEL_OP_TIMEOUT_MS
                    connectTimeoutMillis = MODEL_OP_TIMEOUT_MS
                }
            }
            response.status.value in 200..299
        } catch (_: Exception) {
            false
        }
    }

    // ── Embedding ───────────────────────────────────────────────────────────

    /**
     * Generate embeddings for [input] strings using the engine's `POST /embeddings`
     * endpoint. Returns one [FloatArray] per input string.
     *
     * Embedding is a one-shot HTTP fetch, never streamed.
     *
     * @throws Exception if the engine is unreachable or the embed call fails.
     */
    suspend fun embed(input: List<String>, model: String): List<FloatArray> {
        val payload = EmbedRequest(model = model, input = input)
        val body = json.encodeToString(EmbedRequest.serializer(), payload)
        val response = httpClient.post("$baseUrl/embeddings") {
            contentType(ContentType.Application.Json)
            setBody(body)
            timeout {
                requestTimeoutMillis = PREDICT_TIMEOUT_MS
                // The connect timeout is short at 5 s, while the embedding itself may run up to 60
                // s.
                connectTimeoutMillis = HEALTH_TIMEOUT_MS
            }
        }
        // The response body is included in the message so that engine-side errors are visible to
        // callers.
        if (response.status.value !in 200..299) {
            throw EngineException(
                "Engine /embeddings returned HTTP ${response.status.value}: ${response.bodyAsText()}"
            )
        }
        val parsed = try {
            json.decodeFromString(
                EngineEmbeddingsResponse.serializer(),
                response.bodyAsText(),
            )
        } catch (e: Exception) {
            throw EngineException("Engine /embeddings returned malformed JSON: ${e.message}", e)
        }
        // Each returned vector becomes a FloatArray of the same length, with values narrowed to
        // Float.
        return parsed.embeddings.map { vec -> FloatArray(vec.size) { i -> vec[i].toFloat() } }
    }

    /** List all models in the engine. */
    suspend fun listModels(): EngineModelsResponse {
        val response = httpClient.get("$baseUrl/models") {
            timeout {
                requestTimeoutMillis = HEALTH_TIMEOUT_MS
                connectTimeoutMillis = HEALTH_TIMEOUT_MS
            }
        }
        // Unlike isAvailable, this does not catch errors, so transport and decoding failures reach
        // the caller.
        return json.decodeFromString(EngineModelsResponse.serializer(), response.bodyAsText())
    }

    /**
     * Ask the engine to warm up [modelId].
     *
     * Best-effort: failures are logged and reported as `false`.
     */
    suspend fun warmup(modelId: String): Boolean {
        return try {
            val response = httpClient.post("$baseUrl/models/warmup") {
                contentType(ContentType.Application.Json)
                setBody(modelIdBody(modelId))
                timeout {
                    requestTimeoutMillis = PREDICT_TIMEOUT_MS
                    connectTimeoutMillis = HEALTH_TIMEOUT_MS
                }
            }
            response.status.value in 200..299
        } catch (e: Exception) {
            Logger.w(TAG, "Warmup failed for model $modelId: ${e.message}", e)
            false
        }
    }

    // ── Predict ─────────────────────────────────────────────────────────────

    /**
     * Stream tokens from the engine.
     *
     * The HTTP request is held in-flight for the duration of flow collection.
     * Cancelling collection (e.g. via `take(N)`, scope cancel) closes the
     * underlying HTTP connection.
     *
     * Per-token idle timeout: if no line arrives within [tokenTimeoutMs],
     * the stream ends.
     *
     * @throws IllegalStateException if the engine has been marked Stale.
     */
    fun predict(
        modelId: String,
        inputText: String,
        config: GenerationConfig = GenerationConfig(),
        stream: Boolean = true,
        tokenTimeoutMs: Long = 5_000,
    ): Flow<EngineToken> {
        // This eager check makes a call against a Stale engine fail at call time, before any flow
        // exists.
        if (_healthState.value == EngineHealth.Stale) {
            throw IllegalStateException("Engine unreachable")
        }
        return flow {
            // The flow is cold and may be collected later, so the state is checked again at
            // collection.
            if (_healthState.value == EngineHealth.Stale) {
                throw IllegalStateException("Engine unreachable")
            }
            val body = json.encodeToString(
                PredictRequest.serializer(),
                PredictRequest(
                    modelId = modelId,
                    input = inputText,
                    config = config,
                    stream = stream,
                )
            )

            // preparePost + execute keeps the response open for the duration of
            // the block, so Flow.cancel propagates to the request.
            httpClient.preparePost("$baseUrl/predict") {
                contentType(ContentType.Application.Json)
                setBody(body)
                timeout {
                    requestTimeoutMillis = PREDICT_TIMEOUT_MS
                    connectTimeoutMillis = HEALTH_TIMEOUT_MS
                    // With the default tokenTimeoutMs of 5 s, the per-line idle timeout fires well
                    // before this 60 s socket timeout.
                    socketTimeoutMillis = PREDICT_TIMEOUT_MS
                }
            }.execute { response ->
                if (response.status.value != 200) {
                    // The error body is read inside execute while the response is still open.
                    val errBody = response.bodyAsText()
                    throw EngineException("Engine error: HTTP ${response.status.value} $errBody")
                }

                val channel = response.bodyAsChannel()
                // Per-token idle timeout: if the engine produces no line within
                // tokenTimeoutMs, wrap up the stream.

                while (true) {
                    // A null result covers both the idle timeout and end of channel. Either one
                    // ends the stream normally, without an exception.
                    val line = withTimeoutOrNull(tokenTimeoutMs) {
                        // This caps a single line at 16 MiB (16 * 1024 * 1024 bytes).
                        channel.readUTF8Line(MAX_LINE_SIZE_BYTES)
                    } ?: break
                    // Blank separator lines between NDJSON records are skipped rather than parsed.
                    if (line.isEmpty()) continue

                    emitParsedToken(this, line)
                }
            }
        }.onCompletion { }
    }

    // ── Internal ────────────────────────────────────────────────────────────

    /** Decodes one NDJSON line and emits it; lines that fail to parse are skipped. */
    internal suspend fun emitParsedToken(collector: FlowCollector<EngineToken>, line: String) {
        // A malformed line is dropped and the stream keeps going. Only transport errors end
        // collection with an exception.
        val token = try {
            json.decodeFromString(EngineToken.serializer(), line)
        } catch (_: Exception) {
            null
        }
        if (token != null) {
            collector.emit(token)
        }
    }

    private fun modelIdBody(modelId: String): String {
        return json.encodeToString(
            JsonObject.serializer(),
            buildJsonObject {
                // This produces the body {"model_id": "<modelId>"} shared by load, unload and
                // warmup.
                put("model_id", modelId)
            },
        )
    }

    companion object {
        private const val TAG = "EngineClient"
        private const val HEALTH_TIMEOUT_MS = 5000L
        private const val MODEL_OP_TIMEOUT_MS = 5000L
        private const val PREDICT_TIMEOUT_MS = 60000L
        private const val HEALTH_RETRY_COUNT = 2
        private const val HEALTH_RETRY_DELAY_MS = 500L
        private const val HEALTH_CHECK_INTERVAL_MS = 10000L
        private const val HEALTH_FAILURE_THRESHOLD = 3
        private const val MAX_LINE_SIZE_BYTES = 16_777_216

        private fun defaultHttpClient(): HttpClient =
            HttpClient {
                // Every request sets a timeout block, which Ktor rejects unless HttpTimeout is
                // installed. A client passed to the constructor needs it too.
                install(HttpTimeout)
                installCertPinning()
            }
    }
}
