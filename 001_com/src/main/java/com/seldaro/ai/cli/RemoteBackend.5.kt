package com.seldaro.ai.cli

import com.seldaro.ai.agent.ProviderRefusals
import com.seldaro.ai.ai.parseSseStream
import io.ktor.client.HttpClient
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.takeWhile
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class RemoteBackend(
    private val client: HttpClient,
) : CliBackend {

    /**
     * Stream `/v1/agent/stream/{task_id}` and forward its events as CLI notifications.
     */
    private suspend fun streamRun(taskId: String, out: Emitter) {
        // This counts every event, including ignored types.
        var events = 0
        var finished = false
        var failure: String? = null
        var lastMessage: String? = null

        // The task id is encoded as a path segment, so a "/" in it cannot change the route.
        val statement = client.prepareGet(url("/v1/agent/stream/${taskId.encodeURLPathPart()}")) {
            accept(ContentType.Text.EventStream)
            bearer()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }
        statement.execute { response ->
            if (!response.status.isSuccess()) throw ApiFailure(errorFor(response.status, response.bodyAsText()))
            // Collection stops at the first event after "done" or when the server closes the
            // stream, whichever comes first. The "done" event itself is still counted.
            parseSseStream(response.bodyAsChannel())
                .takeWhile { !finished }
                .collect { ev ->
                    events++
                    val json = runCatching { Json.parseToJsonElement(ev.data).jsonObject }
                        .getOrDefault(JsonObject(emptyMap()))
                    // A missing key or JSON null gives "". Data that fails to parse is treated as
                    // an empty object, so every field reads as "".
                    fun str(key: String): String = json[key]?.jsonPrimitive?.contentOrNull.orEmpty()
                    when (ev.type) {
                        "thinking" -> out.notification("thinking", buildJsonObject { put("text", str("text")) })
                        "text", "assistant" -> {
                            val text = str("text")
                            // Only the last text or assistant message is kept, and it becomes the
                            // result's content.
                            lastMessage = text
                            out.notification("message", buildJsonObject { put("text", text) })
                        }
                        "memory_recall" -> out.notification("memory", buildJsonObject { put("summary", "recalled ${str("count")}") })
                        "task_created" -> out.notification("task:created", buildJsonObject { put("id", str("id")); put("subject", str("subject")) })
                        "task_updated" -> out.notification("task:updated", buildJsonObject { put("id", str("id")); put("status", str("status")) })
                        "task_deleted" -> out.notification("task:deleted", buildJsonObject { put("id", str("id")) })
                        "error" -> failure = str("message").ifEmpty { ev.data }
                        "done" -> finished = true
                        "tool_start" -> out.notification("tool:start", buildJsonObject { put("name", str("name")) })
                        "tool_result", "tool_end" -> out.notification("tool:result", buildJsonObject {
                            put("name", str("name")); put("summary", str("summary").ifEmpty { str("name") })
                        })
                        else -> Unit
                    }
                }
        }

        // A reported error wins over a "done" event. If several errors arrive, only the last one
        // is kept, and the run is reported as an error with no result.
        failure?.let {
            // Prefer the canonical remediation for a recognised provider refusal over the generic hint.
            val generic = "Inspect the run with `seldaro agent runs`, or re-run with --local for full diagnostics."
            val provider = ProviderRefusals.finishReasonIn(it)
            out.error(CliError("agent_error", it, provider?.let { ProviderRefusals.remedyFor(it) } ?: generic))
            return
        }
        out.result(buildJsonObject {
            // Without a "done" event, the stream simply ended, so the run is reported as
            // disconnected rather than completed.
            put("task_id", taskId); put("status", if (finished) "completed" else "disconnected")
            put("event_count", events); lastMessage?.let { put("content", it) }
        })
    }
}
