/*
 * Null-returning helpers for reading kotlinx.serialization JSON trees, plus a builder helper and a
 * coroutine liveness check. A missing key or a value of the wrong shape yields null instead of
 * throwing, so callers can read loosely typed payloads and supply defaults with the elvis
 * operator.
 */
package com.seldaro.ai.server

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.putJsonArray

/**
 * Returns false both when the scope's context holds no Job and when reading it throws.
 */
internal fun CoroutineScope.isActiveSafe(): Boolean {
    return try {
        coroutineContext[Job]?.isActive ?: false
    } catch (_: Exception) {
        false
    }
}

/**
 * A null list is written as an explicit JSON null rather than leaving the key out.
 */
internal fun JsonObjectBuilder.putStringListOrNull(key: String, values: List<String>?) {
    if (values == null) {
        put(key, JsonNull)
    } else {
        putJsonArray(key) {
            values.forEach { add(it) }
        }
    }
}

/**
 * jsonObject throws for any other element kind, and catching that turns it into null.
 */
internal val JsonElement.jsonObjectOrNull: JsonObject?
    get() = try {
        this.jsonObject
    } catch (_: Exception) {
        null
    }

internal val JsonElement.jsonArrayOrNull: JsonArray?
    get() = try {
        this.jsonArray
    } catch (_: Exception) {
        null
    }

/**
 * A missing key, an array or an object all give null, and contentOrNull also maps JsonNull to
 * null.
 */
internal fun JsonObject.stringOrNull(key: String): String? {
    val element = this[key]
    return if (element is JsonPrimitive) element.contentOrNull else null
}

internal fun JsonObject.intOrNull(key: String): Int? {
    val element = this[key]
    return if (element is JsonPrimitive) element.intOrNull else null
}

internal fun JsonObject.doubleOrNull(key: String): Double? {
    val element = this[key]
    return if (element is JsonPrimitive) element.doubleOrNull else null
}

internal fun JsonObject.booleanOrNull(key: String): Boolean? {
    val element = this[key]
    return if (element is JsonPrimitive) element.booleanOrNull else null
}

/**
 * Entries that are not primitives, or are JSON null, are dropped, so ["a", null, {}, "b"] yields
 * ["a", "b"]. A value that is not an array gives null, while an empty array gives an empty list.
 */
internal fun JsonObject.stringListOrNull(key: String): List<String>? {
    val element = this[key]
    val array = element?.jsonArrayOrNull ?: return null
    return array.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
}

/**
 * Without JvmName, this clashes on the JVM with the getter of the jsonArrayOrNull property above.
 */
@JvmName("jsonArrayOrNullOf")
internal fun JsonElement.getJsonArrayOrNull(): JsonArray? = jsonArrayOrNull

/**
 * This clashes with the JsonObject.stringOrNull extension, which compiles to the same static
 * signature.
 */
@JvmName("stringOrNullOf")
internal fun stringOrNull(obj: JsonObject, key: String): String? = obj.stringOrNull(key)

/** The first line of the failure's message, or its class name when it has none. */
internal fun Throwable.firstLine(): String = message?.lineSequence()?.firstOrNull() ?: javaClass.simpleName
