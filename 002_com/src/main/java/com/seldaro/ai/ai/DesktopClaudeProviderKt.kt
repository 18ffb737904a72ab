/*
 * Recursively converts a kotlinx JsonElement tree into plain values: null, strings, booleans,
 * numbers, maps and lists.
 */
package com.seldaro.ai.ai

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** Convert a kotlinx JsonElement to a plain Java object. */
internal fun jsonElementToJava(el: JsonElement): Any? = when (el) {
    is JsonNull -> null
    is JsonPrimitive -> when {
        // Quoted JSON strings stay strings, so "true" is not turned into a boolean; unquoted
        // literals try boolean, then Long, then Double, so 42 becomes a Long and 4.5 a Double.
        el.isString -> el.content
        else -> el.booleanOrNull ?: el.longOrNull ?: el.doubleOrNull ?: el.content
    }
    is JsonObject -> el.entries.associate { (k, v) -> k to jsonElementToJava(v) }
    is JsonArray  -> el.map { jsonElementToJava(it) }
}
