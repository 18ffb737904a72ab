package com.seldaro.ai.training.remote

import com.seldaro.ai.training.ConvertModelRequest
import com.seldaro.ai.training.MetricPoint
import com.seldaro.ai.training.RemoveOutcome
import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.trainingJson
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

class RemoteTrainingController(
    private val options: RemoteTrainingOptions,
    private val remote: RemoteHttp,
) : TrainingController {

    override suspend fun convertModel(request: ConvertModelRequest): StartResult {
        val body = buildJsonObject {
            put("artifacts", buildJsonArray { request.artifacts.forEach { add(JsonPrimitive(it)) } })
            // When verify is null the field is left out instead of being sent as null.
            request.verify?.let { put("verify", it) }
        }
        return decode(StartResult.serializer(), postText(modelPath(request.modelId) + "/convert", body.toString()))
    }

    // A 409 is a refusal, not a failure, so it is answered as the outcome instead of being thrown.
    override suspend fun removeModel(modelId: String): RemoveOutcome = remote.exchange(
        softTimeoutMs = options.requestTimeoutMillis,
        build = {
            method = HttpMethod.Delete
            url("${remote.base}${modelPath(modelId)}")
        },
    ) { response ->
        val text = response.bodyAsText()
        when {
            // A success whose body is empty or does not decode still counts as removed.
            response.status.isSuccess() -> this@RemoteTrainingController.runCatching {
                trainingJson.decodeFromString(RemoveOutcome.serializer(), text)
            }.getOrNull() ?: RemoveOutcome(removed = true)
            response.status == HttpStatusCode.Conflict -> {
                // The code and message of a 409 come from the same error body.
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
        val text = getText("/v1/local-models")
        val root = trainingJson.parseToJsonElementOrNull(text)
        val array = when (root) {
            is JsonArray -> root
            is JsonObject -> root.values.firstOrNull { it is JsonArray } as? JsonArray
            else -> null
        } ?: throw protocolError("/v1/local-models did not answer a list")
        // Entries that are not objects are dropped without an error.
        return array.mapNotNull { (it as? JsonObject) }
    }

    suspend fun localModel(modelId: String): JsonObject? {
        val text = call(HttpMethod.Get, modelPath(modelId), allowNotFound = true) ?: return null
        return trainingJson.parseToJsonElementOrNull(text) as? JsonObject
            ?: throw protocolError("${modelPath(modelId)} did not answer an object")
    }

    companion object {
        private fun lengthMismatch(declared: Long, actual: Long) = TrainingException(
            code = "dataset_hash_mismatch",
            message = "the upload produced $actual bytes but declared $declared",
            retryable = false,
        )

        // Samples evenly and always keeps the last point.
        internal fun downsample(points: List<MetricPoint>, max: Int): List<MetricPoint> {
            // With max below 2 the list comes back whole, even when it is longer than max.
            if (points.size <= max || max < 2) return points
            // Ceiling of (size - 1) / (max - 1), so max - 1 samples plus the last point never
            // exceed max. With 10 points and max 4, step is 3, giving indices 0, 3, 6 and 9.
            val step = (points.size - 1 + (max - 2)) / (max - 1)
            val out = ArrayList<MetricPoint>(max)
            var i = 0
            // Stopping short of the last index keeps the final point from being added twice.
            while (i < points.size - 1 && out.size < max - 1) { out.add(points[i]); i += step }
            out.add(points.last())
            return out
        }
    }
}
