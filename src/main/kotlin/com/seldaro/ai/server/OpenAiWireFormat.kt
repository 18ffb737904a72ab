package com.seldaro.ai.server

import com.seldaro.ai.ai.ChatMessage
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** Header naming which backend served a response. */
const val BACKEND_HEADER = "x-seldaro-backend"

/** Label reported in [BACKEND_HEADER] for the engine backend. */
const val ENGINE_BACKEND_LABEL = "example-engine"

/** Requested model names that mean "the model currently loaded by the app". */
internal val LOADED_MODEL_ALIASES = setOf("", "default")

/**
 * Renders an error as an OpenAI error body, so SDK users see `error.message`
 * exactly like a real OpenAI failure. Server-specific details ride along under `error.code` /
 * `hint` / `retryable`.
 */
suspend fun ApplicationCall.respondOpenAiError(
    status: HttpStatusCode,
    reqId: String,
    code: String,
    message: String,
    hint: String?,
    retryable: Boolean,
) {
    val body: JsonObject = buildJsonObject {
        put("id", reqId)
        putJsonObject("error") {
            put("message", message)
            put("type", openAiErrorType(status))
            put("code", code)
            // Absent hints are written as an explicit JSON null, so `error.hint` is always present
            // in the body.
            put("hint", hint?.let { JsonPrimitive(it) } ?: JsonNull)
            put("retryable", retryable)
        }
    }
    respondText(body.toString(), ContentType.Application.Json, status)
}

/** Maps an HTTP status onto the OpenAI error `type` string. */
fun openAiErrorType(status: HttpStatusCode): String = when {
    status.value == HttpStatusCode.BadRequest.value -> "invalid_request_error"
    status.value == HttpStatusCode.Unauthorized.value -> "authentication_error"
    status.value == HttpStatusCode.NotFound.value -> "not_found_error"
    status.value == HttpStatusCode.TooManyRequests.value -> "rate_limit_error"
    // Every status of 500 or above maps to `server_error`; other unlisted codes such as 403 or 409
    // fall through to `api_error`.
    status.value >= HttpStatusCode.InternalServerError.value -> "server_error"
    else -> "api_error"
}

/**
 * OpenAI chat `messages` → engine [ChatMessage]s. Accepts both the string-`content` form and the
 * content-part-array form (concatenating text parts); roles map onto the closed engine variants.
 */
fun openAiMessages(messages: JsonArray): List<ChatMessage> = messages.mapNotNull { element ->
    val obj = element as? JsonObject ?: return@mapNotNull null
    // Entries that are not objects or have no string `role` are dropped. A missing `content`
    // becomes an empty string rather than dropping the message.
    val role = (obj["role"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
    val content = textOf(obj["content"])
    when (role) {
        "system", "developer" -> ChatMessage.System(content)
        "tool", "function" -> ChatMessage.Tool(
            content = content,
            toolCallId = (obj["tool_call_id"] as? JsonPrimitive)?.contentOrNull,
            toolName = (obj["name"] as? JsonPrimitive)?.contentOrNull,
        )
        "assistant" -> ChatMessage.Assistant(content)
        else -> ChatMessage.User(content) // user and any unknown role degrade to user text
    }
}

/** Flattens an OpenAI `content` value (string, part array, or anything else) to plain text. */
private fun textOf(content: JsonElement?): String = when (content) {
    null, is JsonNull -> ""
    is JsonPrimitive -> content.contentOrNull ?: ""
    is JsonArray -> content
        .mapNotNull { part ->
            if (part is JsonObject) {
                val type = (part["type"] as? JsonPrimitive)?.contentOrNull
                // A part with no `type` is read as text and other part types are skipped, so
                // `[{"type":"text","text":"a"},{"type":"image_url"},"b"]` yields "a\nb".
                if (type == null || type == "text") (part["text"] as? JsonPrimitive)?.contentOrNull else null
            } else {
                (part as? JsonPrimitive)?.contentOrNull
            }
        }
        .joinToString("\n")
    is JsonObject -> (content["text"] as? JsonPrimitive)?.contentOrNull ?: ""
}

/**
 * This `when` has no `else`, so a new [ChatMessage] variant must be added here before it compiles.
 */
internal fun contentOf(message: ChatMessage): String = when (message) {
    is ChatMessage.System -> message.content
    is ChatMessage.User -> message.content
    is ChatMessage.Assistant -> message.content
    is ChatMessage.Tool -> message.content
}

/** OpenAI `stop` accepts a single string or an array of strings; blanks are dropped. */
fun openAiStop(element: JsonElement?): List<String> = when (element) {
    is JsonPrimitive -> listOfNotNull(element.contentOrNull?.takeIf { element.isString && it.isNotEmpty() })
    is JsonArray -> element.mapNotNull { item ->
        val p = item as? JsonPrimitive ?: return@mapNotNull null
        // Numbers, booleans and nulls in the array are skipped rather than turned into text. Only
        // empty strings count as blank, so whitespace-only stops are kept.
        if (!p.isString) return@mapNotNull null
        p.content.takeIf { it.isNotEmpty() }
    }
    else -> emptyList()
}
