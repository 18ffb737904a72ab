package com.seldaro.ai.training.remote

import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.training.ControllerMode
import com.seldaro.ai.training.DatasetReport
import com.seldaro.ai.training.InspectDatasetRequest
import com.seldaro.ai.training.MetricPoint
import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.TrainingJobDetail
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.training.ValidationReport
import com.seldaro.ai.training.trainingJson
import io.ktor.client.HttpClient
import io.ktor.http.HttpMethod
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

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

    internal val remote = RemoteHttp(endpoint, credentials, http)

    /** The effective server base URL. */
    val endpoint: String get() = remote.base

    /**
     * Fixed at REMOTE; this controller never switches mode.
     */
    override val mode: StateFlow<ControllerMode> = MutableStateFlow(ControllerMode.REMOTE).asStateFlow()

    private val jobsState = MutableStateFlow<List<TrainingJobSummary>>(emptyList())
    override val jobs: StateFlow<List<TrainingJobSummary>> = jobsState.asStateFlow()

    /**
     * The refresh flag travels as the query value "1" or "0".
     */
    override suspend fun capabilities(refresh: Boolean): CapabilityReport = decode(
        CapabilityReport.serializer(),
        getText(
            "/v1/train/capabilities",
            mapOf("refresh" to if (refresh) "1" else "0"),
        ),
    )

    override suspend fun schemaJson(): String = getText("/v1/train/schema")

    /**
     * Returns null when the server reports the example as not found, instead of throwing.
     */
    override suspend fun exampleJson(name: String): String? = call(
        HttpMethod.Get,
        "/v1/train/schema",
        params = mapOf("example" to name),
        nullIfNotFound = true,
    )

    /**
     * Validates a spec, refusing locally on a JSON syntax error; any other judgement is left to
     * the server.
     */
    override suspend fun validate(specJson: String, plan: Boolean): ValidationReport {
        localSyntaxRefusal(specJson)?.let { return it }
        // The trimmed spec is spliced in unescaped as a JSON value, so this relies on the syntax
        // check above having accepted it.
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
        // Unlike validate, which returns the local refusal as a report, start throws so no run is
        // submitted.
        localSyntaxRefusal(specJson)?.let { refused ->
            throw TrainingException(
                code = "spec_invalid",
                message = "the spec is not valid JSON",
                issues = refused.issues,
            )
        }
        val body = """{"spec":${specJson.trim()}}"""
        val headers = buildMap {
            put(HEADER_CLIENT, submittedBy)
            // The idempotency header is sent only when a key is given; without it the request
            // carries no such header.
            if (idempotencyKey != null) put(HEADER_IDEMPOTENCY_KEY, idempotencyKey)
        }
        return decode(StartResult.serializer(), postText("/v1/train/jobs", body, headers = headers))
    }

    /** The single-job state, or null when the server does not know the job. */
    override suspend fun get(jobId: String): TrainingJobDetail? = call(
        HttpMethod.Get,
        jobPath(jobId),
        nullIfNotFound = true,
        notFoundCode = "job_not_found",
    )?.let { decode(TrainingJobDetail.serializer(), it) }

    companion object {
        const val HEADER_CLIENT = "X-Seldaro-Client"
        const val HEADER_IDEMPOTENCY_KEY = "Idempotency-Key"
        const val HEADER_LAST_EVENT_ID = "Last-Event-ID"
        const val HEADER_CONTENT_SHA256 = "X-Content-Sha256"
        const val HEADER_DATASET_NAME = "X-Dataset-Name"
        const val MAX_WAIT_SECONDS = 25L
        const val MAX_PAGE = 200
        private const val DEFAULT_RETRY_MILLIS = 3000L

        internal fun lengthMismatch(declared: Long, actual: Long): TrainingException = TrainingException(
            code = "dataset_hash_mismatch",
            message = "the upload produced $actual bytes but declared $declared",
        )

        /** Keeps at most [max] evenly strided points, always including the last one. */
        internal fun downsample(points: List<MetricPoint>, max: Int): List<MetricPoint> {
            // A max below 2 returns the input unchanged; with max 1 the stride division below
            // would otherwise divide by zero.
            if (points.size <= max || max < 2) return points
            // Ceiling of (size - 1) / (max - 1), so at most max - 1 points come before the last.
            // Example: 10 points, max 4 gives stride (9 + 2) / 3 = 3, keeping indices 0, 3, 6 and
            // 9.
            val stride = (points.size - 1 + (max - 2)) / (max - 1)
            val out = ArrayList<MetricPoint>(max)
            var i = 0
            // Stops short of the final index so the last point, appended below, is never added
            // twice.
            while (i < points.size - 1 && out.size < max - 1) {
                out.add(points[i])
                i += stride
            }
            out.add(points.last())
            return out
        }
    }
}
