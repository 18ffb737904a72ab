/*
 * Extension readers that pull typed values out of trainer event objects by key, returning null
 * rather than throwing when the key is absent or holds the wrong kind of value.
 */
package com.seldaro.ai.training

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

// Accessors for trainer event objects: strings only from string primitives, numbers and
// booleans only from unquoted primitives, null for anything else.
internal fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
internal fun JsonObject.arr(key: String): JsonArray? = this[key] as? JsonArray
internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
/**
 * Delegates to asLong so a keyed read and a bare element read follow one rule: a quoted "7" and a
 * fractional 7.5 both give null.
 */
internal fun JsonObject.long(key: String): Long? = this[key].asLong()
internal fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull
/**
 * An integer literal such as 3 also reads as 3.0 here, because doubleOrNull parses the primitive's
 * text.
 */
internal fun JsonObject.double(key: String): Double? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
internal fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
/**
 * Defined on a nullable element, so a missing key or an array entry can be passed straight in.
 */
internal fun JsonElement?.asLong(): Long? = (this as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
