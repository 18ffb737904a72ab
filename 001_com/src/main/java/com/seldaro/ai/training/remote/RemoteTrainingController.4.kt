package com.seldaro.ai.training.remote

import com.seldaro.ai.training.ComposeDatasetRequest
import com.seldaro.ai.training.DatasetInfo
import com.seldaro.ai.training.MetricPoint
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.trainingJson
import com.seldaro.ai.util.sha256Hex
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

public class RemoteTrainingController internal constructor(
    private val options: RemoteTrainingOptions,
    private val remote: RemoteHttp,
) : TrainingController {
    // -- Dataset catalogue --

    override suspend fun addDatasetFromPath(hostPath: String, formatHint: String?): DatasetInfo {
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
        require(declaredLength >= 0) { "declaredLength must be \u2265 0" }
        val sha: String
        val payload: Flow<ByteArray>
        if (declaredSha256 != null) {
            sha = declaredSha256.lowercase()
            payload = bytes
        } else {
            if (declaredLength > options.uploadHashBufferLimitBytes) {
                throw TrainingException(
                    code = "upload_hash_required",
                    message = "uploads over ${options.uploadHashBufferLimitBytes} bytes need a " +
                        "declared SHA-256",
                    retryable = false,
                )
            }
            // Without a declared hash, the whole body is held in memory so its SHA-256 can be sent
            // before the upload. The size check above keeps that buffer bounded.
            val buffered = collectExactly(bytes, declaredLength)
            sha = sha256Hex(buffered)
            // The caller's flow has already been collected, so the buffered copy is sent rather
            // than collecting the flow a second time.
            payload = flowOf(buffered)
        }
        // Cheap round-trip issued before the upload body is streamed.
        getText("/v1/train/jobs", query = mapOf("limit" to "1"))
        val content = StreamedNdjson(payload, declaredLength)
        val text = remote.exchange(
            best = false,
            timeoutMillis = Long.MAX_VALUE,
            configure = { builder ->
                builder.url(joinUrl("/v1/train/datasets"))
                builder.method = HttpMethod.Post
                builder.header("x-expected-sha256", sha)
                builder.header("x-dataset-name", name)
                builder.setBody(content)
            },
            read = { response ->
                val body = response.bodyAsText()
                if (!response.status.isSuccess()) {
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

    suspend fun rehashModel(modelId: String): JsonObject =
        postText("${modelPath(modelId)}/rehash", "{}").let {
            // A reply that is not a JSON object yields an empty object instead of an error.
            trainingJson.parseToJsonElementOrNull(it) as? JsonObject ?: JsonObject(emptyMap())
        }

    companion object {
        private fun lengthMismatch(declared: Long, actual: Long) = TrainingException(
            code = "dataset_hash_mismatch",
            message = "the upload produced $actual bytes but declared $declared",
            retryable = false,
        )

        /** Caps points to [max] evenly-thinned samples, always keeping the last point. */
        internal fun downsample(points: List<MetricPoint>, max: Int): List<MetricPoint> {
            // With max below 2 the input comes back unthinned, even when it holds more than max
            // points.
            if (points.size <= max || max < 2) return points
            // Ceiling of (size - 1) / (max - 1), so at most max - 1 samples come before the last
            // point. For example, 10 points with max 4 give stride 3, which keeps indices 0, 3, 6
            // and 9.
            val stride = (points.size - 1 + (max - 2)) / (max - 1)
            val out = ArrayList<MetricPoint>(max)
            var index = 0
            // Samples stop short of the final index so the last point is appended exactly once.
            while (index < points.size - 1 && out.size < max - 1) {
                out += points[index]
                index += stride
            }
            out += points.last()
            return out
        }
    }
}
