/*
 * Checks a predict HTTP response, then streams its body through readPredictLines into the token
 * flow, using a buffered line channel.
 */
package com.seldaro.ai.engine

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun EngineClient.handlePredictResponse(
    response: HttpResponse,
    tokenTimeoutMs: Long,
    flow: FlowCollector<EngineToken>
) {
    val status = response.status.value
    // On any non-2xx status, the whole body is read as text and put into the thrown message, so
    // streaming never starts.
    if (status !in 200..299) {
        val body = response.bodyAsText()
        throw EngineException("Engine returned HTTP $status: $body")
    }
    val channel = response.bodyAsChannel()
    val lineChannel = Channel<String>(capacity = 256)
    // Each line gets at most a minute, even if the overall token timeout is longer.
    val perLineTimeoutMs = minOf(tokenTimeoutMs, 60_000L)
    // coroutineScope returns only after every coroutine launched in it completes, and a failure
    // cancels the rest.
    coroutineScope { readPredictLines(this@handlePredictResponse, lineChannel, flow, perLineTimeoutMs, channel) }
}
