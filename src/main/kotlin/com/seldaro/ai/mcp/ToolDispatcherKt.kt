/*
 * Null-safe readers for tool-call arguments: each returns null when the object is null, the key is
 * absent, or the value is a nested object or array rather than a primitive.
 */
@file:JvmName("ToolDispatcherKt")

package com.seldaro.ai.mcp

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

// ── Argument extraction helpers ────────────────────────────

fun JsonObject?.stringOrNull(key: String): String? =
    (this?.get(key) as? JsonPrimitive)?.contentOrNull

/**
 * Yields null when the value's content does not parse as an Int.
 */
fun JsonObject?.intOrNull(key: String): Int? =
    (this?.get(key) as? JsonPrimitive)?.intOrNull

fun JsonObject?.booleanOrNull(key: String): Boolean? =
    (this?.get(key) as? JsonPrimitive)?.booleanOrNull
