package com.seldaro.ai.training.remote

import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.trainingJson
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonObject

/**
 * Drives a remote training worker; this class only speaks the wire protocol.
 */
class RemoteTrainingController(
    private val options: RemoteTrainingOptions,
) : TrainingController {

    private val remote = RemoteHttp(options)

    /**
     * The answer must be a JSON object. Any other JSON value fails decoding and becomes a protocol
     * error.
     */
    private suspend fun getJson(path: String, timeoutMillis: Long = options.requestTimeoutMillis): JsonObject =
        decode(JsonObject.serializer(), getText(path, timeoutMillis = timeoutMillis))

    private suspend fun getText(
        path: String,
        query: Map<String, String?> = emptyMap(),
        timeoutMillis: Long = options.requestTimeoutMillis,
    ): String = call(HttpMethod.Get, path, query = query, timeoutMillis = timeoutMillis)

    private suspend fun postJson(
        path: String,
        jsonBody: String,
        extraHeaders: Map<String, String> = emptyMap(),
        timeoutMillis: Long = options.requestTimeoutMillis,
    ): JsonObject =
        decode(JsonObject.serializer(), postText(path, jsonBody, extraHeaders, timeoutMillis))

    private suspend fun postText(
        path: String,
        jsonBody: String,
        headers: Map<String, String> = emptyMap(),
        timeoutMillis: Long = options.requestTimeoutMillis,
    ): String =
        call(HttpMethod.Post, path, jsonBody = jsonBody, headers = headers, timeoutMillis = timeoutMillis)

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
        build = {
            this.method = method
            url(remote.url(path))
            for ((k, v) in query) {
                // Null query values are left out of the URL rather than sent empty.
                if (v != null) parameter(k, v)
            }
            accept(ContentType.Application.Json)
            for ((k, v) in headers) header(k, v)
            if (jsonBody != null) {
                // The body is sent as-is, so callers must pass already-serialized JSON.
                setBody(TextContent(jsonBody, ContentType.Application.Json))
            }
        },
    ) { response ->
        // A 404 maps to the caller's failure code unless the caller allows it.
        if (response.status == HttpStatusCode.NotFound && !allow404 && notFoundCode != null) {
            // Only thrown when the caller passed a code and did not allow 404. Otherwise the 404
            // body is returned like any other response.
            throw TrainingException(
                notFoundCode, "not found on $endpoint", FailureCodes.remedy(notFoundCode), retryable = false,
            )
        }
        response.bodyAsText()
    }

    private fun <T> decode(deserializer: DeserializationStrategy<T>, text: String): T =
        try {
            trainingJson.decodeFromString(deserializer, text)
        } catch (e: Exception) {
            // Any parse failure becomes a non-retryable remote_protocol_error. Only the first line
            // of the parser message is kept.
            throw protocolError("unexpected answer from $endpoint: ${e.message?.lineSequence()?.firstOrNull()}", e)
        }

    private fun protocolError(message: String, cause: Throwable? = null) = TrainingException(
        "remote_protocol_error", message, FailureCodes.remedy("remote_protocol_error"), retryable = false, cause = cause,
    )

    private fun jobPath(jobId: String) = "/v1/train/jobs/${RemoteHttp.segment(jobId)}"
    private fun modelPath(modelId: String) = "/v1/local-models/${RemoteHttp.segment(modelId)}"

    private suspend fun collectExactly(bytes: Flow<ByteArray>, length: Long): ByteArray {
        val out = ByteArray(length.toInt())
        var offset = 0
        bytes.collect { chunk ->
            val room = out.size - offset
            // Any chunk that arrives once the buffer is full means the stream is longer than the
            // declared length.
            if (room <= 0) throw lengthMismatch(length, offset)
            val n = minOf(room, chunk.size)
            chunk.copyInto(out, offset, startIndex = 0, endIndex = n)
            offset += n
            // Reports the total bytes seen, counting the part that did not fit. For example, with
            // length 10, offset 8 and a 5-byte chunk, 2 bytes are copied and 13 is reported.
            if (n < chunk.size) throw lengthMismatch(length, offset + (chunk.size - n))
        }
        // Catches a stream that ends before the declared length is reached.
        if (offset.toLong() != length) throw lengthMismatch(length, offset)
        return out
    }
}
