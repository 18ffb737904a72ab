/*
 * Models the kinds of event an agent task reports and renders each as a flat JSON object whose
 * type field names the variant and whose other keys come from that variant's fields.
 */
package com.seldaro.ai.server

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Events reported by an agent task; [toJson] renders one as a JSON object tagged with the task id.
 */
internal sealed class AgentEvent {
    data class Message(val role: String, val content: String, val toolName: String?) : AgentEvent()
    data class Error(val message: String) : AgentEvent()
    data class Completed(val taskId: String) : AgentEvent()

    fun toJson(taskId: String): JsonObject = buildJsonObject {
        put("task_id", taskId)
        when (val ev = this@AgentEvent) {
            is Message -> {
                put("type", "message")
                put("role", ev.role)
                put("content", ev.content)
                // A null tool name omits the tool key rather than writing a JSON null.
                if (ev.toolName != null) put("tool", ev.toolName)
            }
            is Error -> {
                put("type", "error")
                put("message", ev.message)
            }
            is Completed -> put("type", "completed")
        }
    }
}
