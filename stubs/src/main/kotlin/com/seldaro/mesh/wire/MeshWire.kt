// Stand-in for the maker's mesh library wire helpers (com.seldaro:mesh): a frame travels as the JSON
// object `{"event": ..., "payload": <payload JSON>}`.
package com.seldaro.mesh.wire

import com.seldaro.mesh.transport.MeshFrame
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

fun MeshFrame.toWire(): String = buildJsonObject {
    put("event", JsonPrimitive(event))
    put("payload", runCatching { Json.parseToJsonElement(payloadJson) }.getOrElse { JsonPrimitive(payloadJson) })
}.toString()

/** The frame in [text], or null when it is not a mesh envelope. */
fun parseMeshFrame(text: String): MeshFrame? {
    val obj = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return null
    val event = runCatching { obj["event"]?.jsonPrimitive?.contentOrNull }.getOrNull() ?: return null
    return MeshFrame(event, obj["payload"]?.toString() ?: "null")
}
