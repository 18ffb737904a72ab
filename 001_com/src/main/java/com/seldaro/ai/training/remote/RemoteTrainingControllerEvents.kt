package com.seldaro.ai.training.remote

import com.seldaro.ai.training.TrainerEvent
import com.seldaro.ai.training.TrainingException
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.ProducerScope

/**
 * Live event stream over SSE. Reconnects on disconnect with `Last-Event-ID` + `after`, honors the
 * server `retry:` hint and backs off on repeated failure, and settles only after confirming a
 * terminal state.
 */
internal suspend fun ProducerScope<TrainerEvent>.streamEvents(
    controller: RemoteTrainingController,
    jobId: String,
    afterSeq: Long
) {
    // Starts at the caller's cursor; while it is 0, only `after` is sent and the `Last-Event-ID`
    // header is left out.
    var last = afterSeq
    var failures = 0
    while (true) {
        // Reset on every attempt, so a `retry:` hint only shapes the delay after the connection
        // that sent it.
        var serverRetry: Long? = null
        val outcome = try {
            // The stream is long-lived, so the request timeout is effectively unbounded.
            controller.remote.exchange<RemoteTrainingController.StreamOutcome>(
                timeoutMs = Long.MAX_VALUE,
                request = {
                    method = HttpMethod.Get
                    url(controller.remote.url("${controller.jobPath(jobId)}/stream"))
                    accept(ContentType.Text.EventStream)
                    if (last > 0) header("Last-Event-ID", last.toString())
                    parameter("after", last)
                },
                onResponse = { response ->
                    val status = response.status.value
                    when {
                        status == HttpStatusCode.NotFound.value ->
                            throw TrainingException("Job $jobId was not found", 404)
                        status < 200 || status >= 300 -> {
                            val text = response.bodyAsText()
                            throw TrainingException(
                                controller.errorMessage(text) ?: "Stream failed",
                                status, responseBody = text
                            )
                        }
                        // Open: proves the server is reachable, so drop any prior failures.
                        else -> {
                            failures = 0
                            // A `retry:` directive sets the delay before the next reconnect.
                            val onServerRetry: (Long) -> Unit = { serverRetry = it }
                            // If the body ends without a terminal event, every callback returns
                            // null and the outcome falls back to CLOSED.
                            response.bodyAsChannel().readSseData(onRetry = onServerRetry) { id, data ->
                                val rawType = data.optString("type").ifEmpty { null }
                                val event = controller.parseEvent(data)
                                // Server attributes the seq to the envelope (`id:`) and not always
                                // the inner data, so fall back to that rather than dropping events.
                                val seq = if (data.has("seq")) data.optLong("seq") else id
                                // Advance unconditionally: an unparseable/typeless event must still
                                // commit its sequence, or the next reconnect replays it.
                                if (seq != null) last = seq
                                // An expired lease is re-delivered the last checkpoint; filter the
                                // backward step jump so progress does not visually rewind.
                                if (event == null || progressRegressed(event)) return@readSseData null
                                trySend(event)
                                // Settle only AFTER the terminal has been emitted (a consumer may
                                // cancel on settled and would never receive it). A failed terminal
                                // is ambiguous, so the caller re-polls for the real state.
                                when (rawType) {
                                    RemoteTrainingController.Completed -> RemoteTrainingController.StreamOutcome.SETTLED
                                    RemoteTrainingController.Canceled -> RemoteTrainingController.StreamOutcome.SETTLED
                                    RemoteTrainingController.Error, RemoteTrainingController.Failed -> RemoteTrainingController.StreamOutcome.CLOSED
                                    else -> null
                                }
                            } ?: RemoteTrainingController.StreamOutcome.CLOSED
                        }
                    }
                }
            )
        } catch (e: TrainingException) {
            // Client errors, including the 404 above, are rethrown at once and never count toward
            // the retry budget; only other failures reconnect.
            if (e.status != null && e.status in 400..499) throw e
            // Counts consecutive failed attempts only, since any opened stream resets it; with a
            // limit of 3, the third failure in a row is rethrown.
            if (++failures >= controller.options.maxConsecutiveFailures) throw e
            RemoteTrainingController.StreamOutcome.FAILED
        }
        when (outcome) {
            RemoteTrainingController.StreamOutcome.SETTLED -> return
            // Covers a stream that ended without a terminal event and an error or failed terminal.
            // If the job is not confirmed settled, the loop reconnects from `last`.
            RemoteTrainingController.StreamOutcome.CLOSED -> if (controller.stillSettled(jobId, last)) return
            else -> Unit
        }
        delay(controller.reconnectDelay(serverRetry, failures))
    }
}
