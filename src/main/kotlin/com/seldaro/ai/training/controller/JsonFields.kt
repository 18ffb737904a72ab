/*
 * Null-returning readers for JSON objects, each offered both as an extension and as a plain
 * two-argument function.
 */
package com.seldaro.ai.training.controller

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

// Tiny accessors so factories don't sprinkle jsonPrimitive chains.
fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
/**
 * Accepts string primitives only, so the number 5 yields null rather than "5".
 */
fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
/**
 * Quoted numbers are rejected: "5" gives null, 5 gives 5, and 5.5 gives null.
 */
fun JsonObject.long_(key: String): Long? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
/**
 * This is a plain cast, so arrays, primitives and null all give null.
 */
fun JsonElement?.asObject(): JsonObject? = this as? JsonObject

/**
 * The extension obj compiles to a static method with the same parameter types as this function, so
 * the JvmName is needed to keep the two apart on the JVM.
 */
@JvmName("objIn")
fun obj(o: JsonObject, key: String): JsonObject? = o.obj(key)

@JvmName("strIn")
fun str(o: JsonObject, key: String): String? = o.str(key)

@JvmName("longIn")
fun long_(o: JsonObject, key: String): Long? = o.long_(key)
