/*
 * Models who holds a GPU lease as five optional fields, and parses lease JSON text into that
 * record. Parsing is lenient: blank text, malformed JSON or a non-object top level give null, and
 * a field with a missing or unusable value becomes null alone.
 */
package com.seldaro.ai.training.lease

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

@Serializable
data class GpuLeaseHolder(
    @SerialName("holder_pid") val holderPid: Long? = null,
    val job: String? = null,
    val home: String? = null,
    val user: String? = null,
    val since: String? = null,
) {
    companion object {
        fun parse(text: String?): GpuLeaseHolder? {
            if (text.isNullOrBlank()) {
                return null
            }

            // Malformed JSON and top-level arrays or bare values both yield null rather than
            // throwing.
            val root = try {
                Json.parseToJsonElement(text) as? JsonObject
            } catch (e: Exception) {
                null
            } ?: return null

            // Arrays and objects make jsonPrimitive throw, which runCatching turns into null.
            fun JsonElement?.asPrimitiveOrNull(): JsonPrimitive? {
                if (this == null || this is JsonNull) {
                    return null
                }
                return runCatching { this.jsonPrimitive }.getOrNull()
            }

            // Example: holder_pid "abc" gives a null pid while job stays set, and a quoted "12"
            // still parses to 12.
            return GpuLeaseHolder(
                holderPid = root["holder_pid"].asPrimitiveOrNull()?.longOrNull,
                job = root["job"].asPrimitiveOrNull()?.contentOrNull,
                home = root["home"].asPrimitiveOrNull()?.contentOrNull,
                user = root["user"].asPrimitiveOrNull()?.contentOrNull,
                since = root["since"].asPrimitiveOrNull()?.contentOrNull
            )
        }
    }
}
