package com.seldaro.ai.ai

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Recursively converts a [JsonElement] into plain Java/Kotlin values
 * (Map / List / String / Boolean / Long / Double, or null).
 */
internal fun jsonElementToJava(el: JsonElement): Any? = when (el) {
    is JsonNull -> null
    is JsonObject -> el.entries.associate { (key, value) -> key to jsonElementToJava(value) }
    is JsonArray -> el.map { jsonElementToJava(it) }
    is JsonPrimitive -> {
        // Quoted values stay String even when they read like "42" or "true".
        if (el.isString) {
            el.content
        } else {
            // Unquoted literals try Boolean, then Long, then Double: 42 becomes Long, 4.2 becomes
            // Double, and anything else keeps its raw text.
            el.booleanOrNull ?: el.longOrNull ?: el.doubleOrNull ?: el.content
        }
    }
}
