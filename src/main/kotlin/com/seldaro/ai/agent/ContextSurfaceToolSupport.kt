/*
 * Helpers the context-surface tools use to build JSON Schema inputs and read loosely typed
 * arguments from model-sent JSON.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.mcp.ContextResource
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

// ── Shared arg helpers ───────────────────────────

internal fun ContextResource.matches(filter: String?): Boolean {
    // A null or blank filter matches everything.
    if (filter.isNullOrBlank()) return true
    return uri.contains(filter, ignoreCase = true) || name.contains(filter, ignoreCase = true)
}

internal fun objectSchema(required: List<String> = emptyList(), properties: JsonObjectBuilder.() -> Unit): JsonObject = buildJsonObject {
    put("type", "object")
    putJsonObject("properties") { properties() }
    // The required key is omitted entirely when empty.
    if (required.isNotEmpty()) put("required", JsonArray(required.map { JsonPrimitive(it) }))
}

/**
 * Returns null for missing keys, objects, arrays, and non-string primitives such as 5 or true.
 */
internal fun JsonObject.argString(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * Numbers become their text, so 5 gives "5"; nested objects and arrays become JSON text.
 */
internal fun JsonObject.argStringMap(key: String): Map<String, String> = (this[key] as? JsonObject)
    ?.mapValues { (_, v) -> (v as? JsonPrimitive)?.content ?: v.toString() }
    ?: emptyMap()
