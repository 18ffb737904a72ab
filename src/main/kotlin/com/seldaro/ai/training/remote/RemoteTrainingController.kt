/*
 * Implements the training controller over HTTP. Each operation builds one request, sends it
 * through RemoteHttp.exchange by way of call, getText or postText, and decodes the JSON answer
 * with trainingJson. A decode failure becomes a non-retryable remote_protocol_error. The only
 * shared mutable state is the jobs flow, which is refreshed only by unfiltered listings. events
 * and observe are long-running flows that poll the server in a loop and retry retryable failures
 * after a reconnect delay. putDataset needs a SHA-256 before it streams: either the caller
 * declares one, or it is computed from an in-memory copy whose size is bounded by an option.
 */
package com.seldaro.ai.training.remote

import com.seldaro.ai.training.decodeTrainerEvent
import com.seldaro.ai.training.ModelImportRequest
import com.seldaro.ai.training.ResumeOverrides
import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.training.CompareRequest
import com.seldaro.ai.training.ComposeDatasetRequest
import com.seldaro.ai.training.ControllerMode
import com.seldaro.ai.training.ConvertModelRequest
import com.seldaro.ai.training.DatasetInfo
import com.seldaro.ai.training.DatasetReport
import com.seldaro.ai.training.EventsPage
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.InspectDatasetRequest
import com.seldaro.ai.training.JobFilter
import com.seldaro.ai.training.JobSnapshot
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.MetricPoint
import com.seldaro.ai.training.MetricSeries
import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.PromptMessage
import com.seldaro.ai.training.RemoveOutcome
import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.StopMode
import com.seldaro.ai.training.TrainerEvent
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.TrainingJobDetail
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.training.ValidationReport
import com.seldaro.ai.training.Verdict
import com.seldaro.ai.training.spec.JsonScanner
import com.seldaro.ai.training.spec.SpecIssue
import com.seldaro.ai.training.trainingJson
import com.seldaro.ai.util.sha256Hex
import io.ktor.client.HttpClient
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put


/**
 * The remote [TrainingController]. Every method maps to one `/v1/train/` route; auth is owned by
 * [RemoteCredentialBootstrap] and the transport by [RemoteHttp].
 */
class RemoteTrainingController internal constructor(
    endpoint: String,
    val credentials: RemoteCredentialBootstrap,
    http: HttpClient,
    internal val options: RemoteTrainingOptions = RemoteTrainingOptions(),
) : TrainingController {

    /**
     * Every request below goes through this instance's exchange, and the public endpoint property
     * reads its base rather than the raw constructor argument.
     */
    internal val remote = RemoteHttp(endpoint, credentials, http)

    /** The effective server base URL. */
    val endpoint: String get() = remote.base

    /**
     * The mode never changes: it is a fixed REMOTE value with no writer.
     */
    override val mode: StateFlow<ControllerMode> = MutableStateFlow(ControllerMode.REMOTE).asStateFlow()

    /**
     * Starts empty and is written only by list when no filter is set, so it stays empty until the
     * first unfiltered listing succeeds.
     */
    private val jobsState = MutableStateFlow<List<TrainingJobSummary>>(emptyList())
    override val jobs: StateFlow<List<TrainingJobSummary>> = jobsState.asStateFlow()

    /**
     * The boolean travels as the query value "1" or "0".
     */
    override suspend fun capabilities(refresh: Boolean): CapabilityReport = decode(
        CapabilityReport.serializer(),
        getText(
            "/v1/train/capabilities",
            mapOf("refresh" to if (refresh) "1" else "0"),
        ),
    )

    /**
     * The schema is returned as raw text without decoding.
     */
    override suspend fun schemaJson(): String = getText("/v1/train/schema")

    /**
     * Uses the same schema route with an example query and names EXAMPLE_NOT_FOUND as the
     * not-found code.
     */
    override suspend fun exampleJson(name: String): String? = try {
        call(HttpMethod.Get, "/v1/train/schema", query = mapOf("example" to name), notFoundCode = EXAMPLE_NOT_FOUND)
    } catch (e: TrainingException) {
        // Only that code maps to null (no such example); every other failure, including other
        // not-found codes, propagates.
        if (e.code == EXAMPLE_NOT_FOUND) null else throw e
    }

    /**
     * Validates a spec, refusing locally on a JSON syntax error; any other judgement is left to
     * the server.
     */
    override suspend fun validate(specJson: String, plan: Boolean): ValidationReport {
        // A syntax failure returns the local report (ok = false, with the json_invalid issues) and
        // makes no network call.
        localSyntaxRefusal(specJson)?.let { return it }
        // The trimmed spec is spliced in as raw JSON rather than encoded as a string, so the
        // server receives an object. This relies on the syntax check above to keep the envelope
        // well-formed.
        val body = """{"spec":${specJson.trim()},"plan":$plan}"""
        return decode(
            ValidationReport.serializer(),
            postText(
                "/v1/train/validate",
                body,
                timeoutMillis = options.validateTimeoutMillis,
            ),
        )
    }

    /**
     * Dataset inspection uses its own timeout option instead of the general request timeout.
     */
    override suspend fun inspectDataset(request: InspectDatasetRequest): DatasetReport =
        decode(
            DatasetReport.serializer(),
            postText(
                "/v1/train/datasets/inspect",
                trainingJson.encodeToString(InspectDatasetRequest.serializer(), request),
                timeoutMillis = options.inspectTimeoutMillis,
            ),
        )

    /**
     * Starts a run. A spec that is not valid JSON is refused locally with a thrown
     * [TrainingException] carrying the local issue list.
     */
    override suspend fun start(
        specJson: String,
        idempotencyKey: String?,
        submittedBy: String,
    ): StartResult {
        // Unlike validate, a syntax failure here throws, with code spec_invalid, and carries the
        // same json_invalid issues.
        localSyntaxRefusal(specJson)?.let { refused ->
            throw TrainingException(
                code = "spec_invalid",
                message = "the spec is not valid JSON",
                issues = refused.issues,
            )
        }
        // The spec is spliced as raw JSON, the same way as in validate.
        val body = """{"spec":${specJson.trim()}}"""
        // The client header is always sent; the idempotency key is sent only when the caller
        // supplies one.
        val headers = buildMap {
            put(HEADER_CLIENT, submittedBy)
            if (idempotencyKey != null) put(HEADER_IDEMPOTENCY_KEY, idempotencyKey)
        }
        return decode(StartResult.serializer(), postText("/v1/train/jobs", body, headers = headers))
    }

    /** The single-job state; a job the server does not know is `job_not_found`. */
    override suspend fun get(jobId: String): TrainingJobDetail = call(
        HttpMethod.Get,
        jobPath(jobId),
        notFoundCode = "job_not_found",
    ).let { decode(TrainingJobDetail.serializer(), it) }

    // ----- endpoints ----------------------------------------------

    override suspend fun list(filter: JobFilter): List<TrainingJobSummary> {
        // Null entries are skipped when call adds parameters, so unset filters are never sent.
        // limit is always present, taken from effectiveLimit.
        val query =
            mapOf(
                "state" to filter.state?.wire,
                "kind" to filter.kind?.wire,
                "limit" to filter.effectiveLimit.toString(),
                "before" to filter.beforeCreatedAt?.toString(),
            )
        val body =
            getText("/v1/train/jobs", query = query)
        // JobsBody defaults a missing jobs field to an empty list.
        val jobs = decode(JobsBody.serializer(), body).jobs
        // Only an unfiltered listing replaces the cached job list.
        if (filter.state == null && filter.kind == null && filter.beforeCreatedAt == null) {
            jobsState.value = jobs
        }
        return jobs
    }

    /**
     * Emits decoded events from afterSeq onward by repeatedly requesting long-poll pages and
     * advancing a local cursor.
     */
    override fun events(jobId: String, afterSeq: Long): Flow<TrainerEvent> =
        channelFlow {
            var cursor = afterSeq
            // As the local follow: the flow ends once an end event was the last one sent and the
            // job is settled with nothing after it.
            var endSeen = false
            while (true) {
                // The settle probe runs only after a page whose final event was End. If the probe
                // shows no later events and a settled job, the flow completes normally; otherwise
                // polling continues from the same cursor.
                if (endSeen && stillSettled(jobId, cursor)) return@channelFlow
                val currentCursor = cursor
                cursor =
                    try {
                        // Each page asks the server to wait up to LONG_POLL_MILLIS and returns at
                        // most 100 events.
                        val page = eventsPage(
                            jobId = jobId,
                            afterSeq = currentCursor,
                            waitMillis = LONG_POLL_MILLIS,
                            max = 100,
                        )
                        for (event in page.events) {
                            val decoded = decodeTrainerEvent(event)
                            send(decoded)
                            // This flag is overwritten for every event, so it is true only when
                            // End was the last event of the page. An empty page leaves it
                            // unchanged.
                            endSeen = decoded is TrainerEvent.End
                        }
                        // The cursor never moves backward, so a page reporting an older cursor
                        // cannot replay events already sent.
                        currentCursor.coerceAtLeast(page.nextAfter)
                    } catch (e: TrainingException) {
                        // A retryable failure always waits the first-failure delay,
                        // reconnectDelay(null, 1). The delay does not grow and there is no attempt
                        // cap here. The old cursor is kept, so the same page is requested again. A
                        // non-retryable failure ends the flow with that exception.
                        if (e.retryable) {
                            delay(reconnectDelay(null, 1))
                            currentCursor
                        } else {
                            throw e
                        }
                    }
            }
        }

    /**
     * Fetches one page of a job's events after afterSeq; events calls it to long-poll and
     * stillSettled and observe call it with no wait.
     */
    override suspend fun eventsPage(
        jobId: String,
        afterSeq: Long,
        waitMillis: Long,
        max: Int,
    ): EventsPage {
        // Rounds the wait up to whole seconds and caps it at MAX_WAIT_SECONDS. For example, 1 ms
        // becomes 1, 25_000 ms becomes 25, 60_000 ms becomes 25, and zero or negative becomes 0.
        val waitSeconds = ((waitMillis.coerceAtLeast(0L) + 999) / 1000).coerceAtMost(MAX_WAIT_SECONDS)
        val path = "${jobPath(jobId)}/events"
        // max is clamped to 1..MAX_PAGE, so 0 is sent as 1 and 500 is sent as 200.
        val query =
            mapOf(
                "after" to afterSeq.toString(),
                "wait" to waitSeconds.toString(),
                "max" to max.coerceIn(1, MAX_PAGE).toString(),
            )
        // The HTTP timeout must outlive the server-side wait or every idle poll
        // would time out client-side.
        val timeout = options.requestTimeoutMillis + waitSeconds * 1000
        return decode(
            EventsPage.serializer(),
            getText(path, query = query, timeoutMillis = timeout),
        )
    }

    /**
     * Emits a state snapshot, then blocks on the wait route until something changes or about 30 s
     * pass, and repeats until a terminal snapshot has been sent.
     */
    override fun observe(jobId: String): Flow<JobSnapshot> =
        channelFlow {
            // seq tracks the event cursor that is handed to the wait route as after_seq.
            var seq = 0L
            var attempt = 0
            while (true) {
                try {
                    val body = getText("${jobPath(jobId)}/state")
                    val snapshot = decode(JobSnapshot.serializer(), body)
                    // This zero-wait events read moves seq to the page's nextAfter, and maxOf
                    // keeps it from going backward. One pass reads at most MAX_PAGE events, so seq
                    // can trail a long backlog.
                    seq = maxOf(seq, eventsPage(jobId, seq, 0L, MAX_PAGE).nextAfter)
                    // Reset only after the state read and the events read both succeed, so
                    // maxConsecutiveFailures counts consecutive failures.
                    attempt = 0
                    send(snapshot)
                    // The terminal snapshot is sent before the flow completes, so collectors
                    // always receive the final state.
                    if (snapshot.summary.terminal) return@channelFlow

                    // change-detect wait: returns early on change, at timeout otherwise
                    getText(
                        "${jobPath(jobId)}/wait",
                        query = mapOf("after_seq" to seq.toString(), "timeout" to "30"),
                        timeoutMillis = 40_000L,
                    )
                } catch (e: TrainingException) {
                    // Retryable failures are retried up to maxConsecutiveFailures times in a row,
                    // with a growing delay. With a 3 s base, attempts 1, 2 and 3 wait 3 s, 6 s and
                    // 12 s before the cap is applied. Any other failure ends the flow.
                    if (e.retryable && attempt < options.maxConsecutiveFailures) {
                        attempt += 1
                        val delayMillis = reconnectDelay(null, attempt)
                        delay(delayMillis)
                    } else {
                        throw e
                    }
                }
            }
        }

    /**
     * afterStep and maxPoints are passed through unchecked; any downsampling happens elsewhere.
     */
    override suspend fun metrics(jobId: String, afterStep: Long, maxPoints: Int): MetricSeries =
        decode(
            MetricSeries.serializer(),
            getText(
                "${jobPath(jobId)}/metrics",
                query =
                    mapOf(
                        "after_step" to afterStep.toString(),
                        "max_points" to maxPoints.toString(),
                    ),
            ),
        )

    /**
     * Logs come back as raw text; tail is sent unchecked.
     */
    override suspend fun logs(jobId: String, tail: Int): String =
        getText(
            "${jobPath(jobId)}/logs",
            query = mapOf("tail" to tail.toString()),
        )

    override suspend fun cancel(
        jobId: String,
        mode: StopMode,
        requestedBy: String,
    ): JobState {
        // The stop mode is the only field in the JSON body.
        val body = buildJsonObject { put("mode", mode.wire) }
        // requestedBy travels only in the X-Seldaro-Client header, not in the JSON body.
        val text =
            postText(
                "${jobPath(jobId)}/cancel",
                body.toString(),
                headers = mapOf("X-Seldaro-Client" to requestedBy),
            )
        // Only the state field of the answer is read.
        return decode(StateBody.serializer(), text).state
    }

    /**
     * With no overrides, an empty JSON object is sent as the body.
     */
    override suspend fun resume(jobId: String, overrides: ResumeOverrides?): StartResult = decode(
        StartResult.serializer(),
        postText("${jobPath(jobId)}/resume", overrides?.let { trainingJson.encodeToString(ResumeOverrides.serializer(), it) } ?: "{}"),
    )

    /**
     * Posts an empty object and returns just the resulting state.
     */
    override suspend fun retryRegistration(jobId: String): JobState =
        decode(StateBody.serializer(), postText("${jobPath(jobId)}/retry_registration", "{}")).state

    override suspend fun retryExport(jobId: String): StartResult =
        decode(StartResult.serializer(), postText("${jobPath(jobId)}/retry_export", "{}"))

    /**
     * The answer must decode as a JSON object or a protocol error is thrown. The result is
     * discarded, so this returns true whenever no exception occurs; failures never yield false.
     */
    override suspend fun delete(jobId: String): Boolean {
        deleteJson(jobPath(jobId))
        return true
    }

    override suspend fun setupRuntime(profile: String?, buildLlamaCpp: Boolean): StartResult {
        // profile is omitted when null; build_llama_cpp is always sent.
        val body = buildJsonObject {
            profile?.let { put("profile", it) }
            put("build_llama_cpp", buildLlamaCpp)
        }
        return decode(StartResult.serializer(), postText("/v1/train/runtime/setup", body.toString()))
    }

    override suspend fun importModel(request: ModelImportRequest): StartResult = decode(
        StartResult.serializer(),
        postText("/v1/local-models/import", trainingJson.encodeToString(ModelImportRequest.serializer(), request)),
    )

    override suspend fun convertModel(request: ConvertModelRequest): StartResult {
        // artifacts is always present, even when empty; verify is added only when set.
        val body = buildJsonObject {
            put("artifacts", buildJsonArray { request.artifacts.forEach { add(JsonPrimitive(it)) } })
            request.verify?.let { put("verify", it) }
        }
        return decode(StartResult.serializer(), postText(modelPath(request.modelId) + "/convert", body.toString()))
    }

    // A 409 is a refusal, not a failure, so it is answered as the outcome instead of being thrown.
    override suspend fun removeModel(modelId: String): RemoveOutcome = remote.exchange(
        timeoutMillis = options.requestTimeoutMillis,
        configure = {
            method = HttpMethod.Delete
            url(remote.url(modelPath(modelId)))
        },
    ) { response ->
        val text = response.bodyAsText()
        // On success, an answer that does not decode as RemoveOutcome, such as an empty body, is
        // read as removed = true.
        when {
            response.status.isSuccess() -> this@RemoteTrainingController.runCatching {
                trainingJson.decodeFromString(RemoveOutcome.serializer(), text)
            }.getOrNull() ?: RemoveOutcome(removed = true)
            // On 409, code and message come from RemoteErrors.fromBody. loadedBy is taken from
            // error.loaded_by only when that value is a JSON string; otherwise it is null.
            response.status == HttpStatusCode.Conflict -> {
                val failure = RemoteErrors.fromBody(response.status, text, remote.base)
                // The loaded_by field sits inside the error object.
                val loadedBy = ((trainingJson.parseToJsonElementOrNull(text) as? JsonObject)
                    ?.get("error") as? JsonObject)?.get("loaded_by")
                    ?.let { it as? JsonPrimitive }?.takeIf(JsonPrimitive::isString)?.content
                RemoveOutcome(removed = false, code = failure.code,
                    message = failure.message, loadedBy = loadedBy)
            }
            else -> throw RemoteErrors.fromBody(response.status, text, remote.base)
        }
    }

    // The shape is held loosely: a bare list, or an object wrapping one.
    suspend fun localModels(): List<JsonObject> {
        // Answers a bare array, or an object holding one.
        val text = getText("/v1/local-models")
        val root = trainingJson.parseToJsonElementOrNull(text)
        // For an object, the first array-valued field in iteration order is used. For example,
        // {"count":2,"models":[...]} yields models. A bare array or a missing array is a protocol
        // error.
        val array = when (root) {
            is JsonArray -> root
            is JsonObject -> root.values.firstOrNull { it is JsonArray } as? JsonArray
            else -> null
        } ?: throw protocolError("/v1/local-models did not answer a list")
        // Elements that are not JSON objects are dropped silently.
        return array.mapNotNull { (it as? JsonObject) }
    }

    suspend fun localModel(modelId: String): JsonObject? {
        // Returns null only for the model_not_found code; other failures propagate.
        val text = try {
            call(HttpMethod.Get, modelPath(modelId), notFoundCode = "model_not_found")
        } catch (e: TrainingException) {
            if (e.code == "model_not_found") return null else throw e
        }
        // An answer that is not a JSON object is a protocol error.
        return trainingJson.parseToJsonElementOrNull(text) as? JsonObject
            ?: throw protocolError("${modelPath(modelId)} did not answer an object")
    }
    // -- Dataset catalogue --

    override suspend fun addDatasetFromPath(hostPath: String, formatHint: String?): DatasetInfo {
        // format_hint is omitted when null; path is always sent.
        val body = buildJsonObject {
            put("path", hostPath)
            formatHint?.let { put("format_hint", it) }
        }
        return decode(DatasetInfo.serializer(), postText("/v1/train/datasets", body.toString()))
    }

    override suspend fun putDataset(
        name: String,
        bytes: Flow<ByteArray>,
        declaredSha256: String?,
        declaredLength: Long,
    ): DatasetInfo {
        // A negative length fails with IllegalArgumentException from require, not with a
        // TrainingException.
        require(declaredLength >= 0) { "declaredLength must be \u2265 0" }
        val sha: String
        val payload: Flow<ByteArray>
        // A declared hash is lowercased and the bytes stream straight through without being hashed
        // here. Only the byte count is checked, by StreamedNdjson while writing.
        if (declaredSha256 != null) {
            sha = declaredSha256.lowercase()
            payload = bytes
        } else {
            // Without a hash, the whole upload must be buffered to compute one, so declaredLength
            // is checked against the limit before any bytes are collected.
            if (declaredLength > options.uploadHashBufferLimitBytes) {
                throw TrainingException(
                    code = "upload_hash_required",
                    message = "uploads over ${options.uploadHashBufferLimitBytes} bytes need a " +
                        "declared SHA-256",
                    retryable = false,
                )
            }
            // collectExactly guarantees the buffer holds exactly declaredLength bytes, so the hash
            // covers exactly what is sent.
            val buffered = collectExactly(bytes, declaredLength)
            sha = sha256Hex(buffered)
            payload = flowOf(buffered)
        }
        // Cheap round-trip issued before the upload body is streamed.
        getText("/v1/train/jobs", query = mapOf("limit" to "1"))
        // The request declares declaredLength as its content length and application/x-ndjson as
        // its content type.
        val content = StreamedNdjson(payload, declaredLength)
        // Sent with replayable = false and a Long.MAX_VALUE timeout, so the upload is not bounded
        // by the usual request timeout. The SHA and dataset name travel as headers.
        val text = remote.exchange(
            replayable = false,
            timeoutMillis = Long.MAX_VALUE,
            configure = {
                url(remote.url("/v1/train/datasets"))
                method = HttpMethod.Post
                header("x-expected-sha256", sha)
                header("x-dataset-name", name)
                setBody(content)
            },
            handle = { response ->
                val body = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    // Any non-success status is converted by RemoteErrors.fromBody and thrown; a
                    // success returns the raw body for decoding.
                    throw RemoteErrors.fromBody(response.status, body, remote.base)
                }
                body
            },
        )
        return decode(DatasetInfo.serializer(), text)
    }

    override suspend fun composeDataset(request: ComposeDatasetRequest): DatasetInfo = decode(
        DatasetInfo.serializer(),
        postText(
            "/v1/train/datasets/compose",
            trainingJson.encodeToString(ComposeDatasetRequest.serializer(), request),
        ),
    )

    /**
     * Unlike localModel, an answer that does not parse as a JSON object yields an empty object
     * instead of an error.
     */
    suspend fun rehashModel(modelId: String): JsonObject =
        postText("${modelPath(modelId)}/rehash", "{}").let {
            trainingJson.parseToJsonElementOrNull(it) as? JsonObject ?: JsonObject(emptyMap())
        }

    // ---- Datasets ----

    override suspend fun datasets(): List<DatasetInfo> {
        // DatasetsBody defaults a missing datasets field to an empty list.
        val raw = getText("/v1/train/datasets")
        return decode(DatasetsBody.serializer(), raw).datasets
    }

    // ---- Comparisons and feedback ----

    override suspend fun compare(request: CompareRequest): StartResult {
        // The request is encoded with its serializer, and the answer is a StartResult like other
        // long-running operations.
        val body = trainingJson.encodeToString(CompareRequest.serializer(), request)
        val raw = postText("/v1/local-models/compare", body)
        return decode(StartResult.serializer(), raw)
    }

    override suspend fun recordFeedback(sample: ModelTestSample): Long {
        // prompt, output and source are always sent. verdict, correction, compare_model_id and
        // job_id are added only when non-null.
        val body = buildJsonObject {
            put(
                "prompt",
                trainingJson.encodeToJsonElement(
                    ListSerializer(PromptMessage.serializer()),
                    sample.prompt
                )
            )
            put("output", sample.output)
            sample.verdict?.let { put("verdict", it.wire) }
            sample.correction?.let { put("correction", it) }
            sample.compareModelId?.let { put("compare_model_id", it) }
            sample.jobId?.let { put("job_id", it) }
            put("source", sample.source)
        }
        // The server's answer must carry a numeric id, which becomes the return value.
        val raw = postText("${modelPath(sample.modelId)}/feedback", body.toString())
        return decode(IdBody.serializer(), raw).id
    }

    /**
     * SamplesBody defaults a missing samples field to an empty list.
     */
    override suspend fun feedback(modelId: String): List<ModelTestSample> {
        val raw = getText("${modelPath(modelId)}/feedback")
        return decode(SamplesBody.serializer(), raw).samples
    }

    // ---- Shutdown ----

    override suspend fun shutdown(drainMillis: Long) {
        // Nothing local to drain.
    }

    // ---- Internals ----

    /**
     * True when the event log after [lastSeq] is exhausted and the job is settled. A 404 is
     * rethrown; any other [TrainingException] counts as not settled.
     */
    private suspend fun stillSettled(jobId: String, lastSeq: Long): Boolean {
        // Makes a single probe with no wait and at most one event after lastSeq.
        val page = try {
            eventsPage(jobId, lastSeq, waitMillis = 0, max = 1)
        } catch (e: CancellationException) {
            throw e
        } catch (e: TrainingException) {
            // A 404 escapes to the events flow, where this call sits outside the retry block, and
            // ends that flow.
            if (e.status == 404) throw e
            return false
        }
        // Settled only when the server reports settled and there is no event past lastSeq.
        return page.settled && page.events.isEmpty()
    }

    /** Delay before reconnect #[failures]: the configured delay, else the server's hint, else
     *  3 s, doubling per consecutive failure and capped. */
    private fun reconnectDelay(serverRetry: Long?, failures: Int): Long {
        // The configured delay wins over the server hint, and the hint wins over 3 s. The callers
        // shown always pass a null hint.
        val base = options.reconnectDelayMillis ?: serverRetry ?: 3_000L
        // The multiplier is 2^(failures-1), with the exponent capped at 10 (at most 1024×). With a
        // 3000 ms base, failures = 4 gives 24_000 ms before clamping to maxReconnectDelayMillis.
        val doubling = if (failures <= 1) base else base * (1L shl (failures - 1).coerceAtMost(10))
        return doubling.coerceIn(0L, options.maxReconnectDelayMillis)
    }

    /** A refusing report when [specJson] is not valid JSON, or null when it is. */
    private fun localSyntaxRefusal(specJson: String): ValidationReport? {
        // Only json_invalid issues cause a refusal; any other scanner finding is ignored here and
        // left for the server to judge.
        val syntax = JsonScanner.scan(specJson).filter { it.code == "json_invalid" }
        return if (syntax.isEmpty()) null else ValidationReport(ok = false, issues = syntax)
    }

    /**
     * Performs a GET and requires a JSON object answer.
     */
    private suspend fun getJson(path: String, timeoutMillis: Long = options.requestTimeoutMillis): JsonObject =
        decode(JsonObject.serializer(), getText(path, timeoutMillis = timeoutMillis))

    /**
     * Query entries with null values are dropped in call.
     */
    private suspend fun getText(
        path: String,
        query: Map<String, String?> = emptyMap(),
        timeoutMillis: Long = options.requestTimeoutMillis,
    ): String = call(HttpMethod.Get, path, query = query, timeoutMillis = timeoutMillis)

    /**
     * Performs a POST and requires a JSON object answer.
     */
    private suspend fun postJson(
        path: String,
        jsonBody: String,
        extraHeaders: Map<String, String> = emptyMap(),
        timeoutMillis: Long = options.requestTimeoutMillis,
    ): JsonObject =
        decode(JsonObject.serializer(), postText(path, jsonBody, extraHeaders, timeoutMillis))

    /**
     * Shared POST path: the body is sent as JSON and the answer is returned as raw text.
     */
    private suspend fun postText(
        path: String,
        jsonBody: String,
        headers: Map<String, String> = emptyMap(),
        timeoutMillis: Long = options.requestTimeoutMillis,
    ): String =
        call(HttpMethod.Post, path, jsonBody = jsonBody, headers = headers, timeoutMillis = timeoutMillis)

    /**
     * Performs a DELETE and requires a JSON object answer, as delete relies on.
     */
    private suspend fun deleteJson(path: String, timeoutMillis: Long = options.requestTimeoutMillis): JsonObject =
        decode(JsonObject.serializer(), call(HttpMethod.Delete, path, timeoutMillis = timeoutMillis))

    /**
     * One request/response exchange through [RemoteHttp.exchange].
     */
    private suspend fun call(
        method: HttpMethod,
        path: String,
        query: Map<String, String?> = emptyMap(),
        jsonBody: String? = null,
        headers: Map<String, String> = emptyMap(),
        timeoutMillis: Long = options.requestTimeoutMillis,
        allow404: Boolean = false,
        notFoundCode: String? = null,
    ): String = remote.exchange(
        timeoutMillis = timeoutMillis,
        configure = {
            this.method = method
            url(remote.url(path))
            for ((k, v) in query) {
                // Skipping null values is how optional filters, such as those in list, are left
                // out of the URL.
                if (v != null) parameter(k, v)
            }
            accept(ContentType.Application.Json)
            for ((k, v) in headers) header(k, v)
            if (jsonBody != null) {
                // The body is sent as a JSON TextContent; an Accept: application/json header is
                // added on every call.
                setBody(TextContent(jsonBody, ContentType.Application.Json))
            }
        },
    ) { response ->
        // A refusal throws the failure its body names; an allowed 404 answers an empty body.
        handleCallResponse(response, allow404, notFoundCode).orEmpty()
    }

    /**
     * Any exception during decoding becomes remote_protocol_error, keeping only the first line of
     * its message and the original as the cause.
     */
    private fun <T> decode(deserializer: DeserializationStrategy<T>, text: String): T =
        try {
            trainingJson.decodeFromString(deserializer, text)
        } catch (e: Exception) {
            throw protocolError("unexpected answer from $endpoint: ${e.message?.lineSequence()?.firstOrNull()}", e)
        }

    /**
     * The remedy text is looked up from FailureCodes, and retryable is always false.
     */
    private fun protocolError(message: String, cause: Throwable? = null) = TrainingException(
        "remote_protocol_error", message, FailureCodes.remedy("remote_protocol_error"), retryable = false, cause = cause,
    )

    /**
     * Ids are passed through RemoteHttp.segment before being placed in the path.
     */
    private fun jobPath(jobId: String) = "/v1/train/jobs/${RemoteHttp.segment(jobId)}"
    private fun modelPath(modelId: String) = "/v1/local-models/${RemoteHttp.segment(modelId)}"

    /**
     * Collects the flow into a buffer of exactly length bytes, failing on any shortfall or excess.
     */
    private suspend fun collectExactly(bytes: Flow<ByteArray>, length: Long): ByteArray {
        val out = ByteArray(length.toInt())
        var offset = 0
        bytes.collect { chunk ->
            val room = out.size - offset
            // Once the buffer is full, any further chunk, even an empty one, fails. The reported
            // count is the bytes stored so far.
            if (room <= 0) throw lengthMismatch(length, offset.toLong())
            val n = minOf(room, chunk.size)
            chunk.copyInto(out, offset, startIndex = 0, endIndex = n)
            offset += n
            // A chunk that overflows is partly copied and then fails with the total seen. For
            // example, with length 10, offset 8 and a 5-byte chunk, 2 bytes are copied and 13 is
            // reported.
            if (n < chunk.size) throw lengthMismatch(length, (offset + chunk.size - n).toLong())
        }
        // Fails when the flow ends short of the declared length.
        if (offset.toLong() != length) throw lengthMismatch(length, offset.toLong())
        return out
    }

    /**
     * Envelopes for the server's JSON answers. List fields default to empty so a missing key means
     * no items, while IdBody and StateBody require their field.
     */
    @Serializable
    private class DatasetsBody(val datasets: List<DatasetInfo> = emptyList())

    @Serializable
    private class IdBody(val id: Long)

    @Serializable
    private class JobsBody(val jobs: List<TrainingJobSummary> = emptyList())

    @Serializable
    private class SamplesBody(val samples: List<ModelTestSample> = emptyList())

    @Serializable
    private class StateBody(val state: JobState)

    internal enum class StreamOutcome { SETTLED, CLOSED, FAILED }

    /**
     * Streams the payload chunk by chunk into the request body, under a content length declared up
     * front.
     */
    private class StreamedNdjson(private val bytes: Flow<ByteArray>, private val length: Long) :
        OutgoingContent.WriteChannelContent() {
        override val contentLength: Long = length
        override val contentType: ContentType = ContentType("application", "x-ndjson")
        override suspend fun writeTo(channel: ByteWriteChannel) {
            var written = 0L
            bytes.collect {
                // Each chunk is written as soon as it is collected, so the bytes go out before the
                // total is known.
                channel.writeFully(it)
                written += it.size
            }
            // The length check runs only after streaming, so a mismatch fails the upload after
            // some or all bytes were sent.
            if (written != length) {
                throw lengthMismatch(length, written)
            }
        }
    }
  companion object {
        private const val EXAMPLE_NOT_FOUND = "example_not_found"
        /** Server-side wait of one events page; the server caps it at 25 s. */
        private const val LONG_POLL_MILLIS = 25_000L
        const val HEADER_CLIENT = "X-Seldaro-Client"
        const val HEADER_IDEMPOTENCY_KEY = "Idempotency-Key"
        const val HEADER_LAST_EVENT_ID = "Last-Event-ID"
        const val HEADER_CONTENT_SHA256 = "X-Content-Sha256"
        const val HEADER_DATASET_NAME = "X-Dataset-Name"
        /**
         * Caps both the events wait in seconds and the events page size (also the page size
         * observe requests).
         */
        const val MAX_WAIT_SECONDS = 25L
        const val MAX_PAGE = 200
        private const val DEFAULT_RETRY_MILLIS = 3000L

        /**
         * Builds the error shared by collectExactly and StreamedNdjson, under the
         * dataset_hash_mismatch code.
         */
        internal fun lengthMismatch(declared: Long, actual: Long): TrainingException = TrainingException(
            code = "dataset_hash_mismatch",
            message = "the upload produced $actual bytes but declared $declared",
        )

        /** Keeps at most [max] evenly strided points, always including the last one. */
        internal fun downsample(points: List<MetricPoint>, max: Int): List<MetricPoint> {
            // Lists that already fit, and any max below 2, are returned unchanged.
            if (points.size <= max || max < 2) return points
            // The stride is the ceiling of (size-1)/(max-1). For 10 points and max 4, stride is 3,
            // which picks indices 0, 3 and 6, then adds 9.
            val stride = (points.size - 1 + (max - 2)) / (max - 1)
            val out = ArrayList<MetricPoint>(max)
            var i = 0
            // Stops before the last index so it is not added twice. For 5 points and max 4, stride
            // 2 keeps 0, 2 and 4, which is fewer than max.
            while (i < points.size - 1 && out.size < max - 1) {
                out.add(points[i])
                i += stride
            }
            out.add(points.last())
            return out
        }
  }
}

