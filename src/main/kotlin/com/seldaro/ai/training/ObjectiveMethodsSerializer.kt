/*
 * Converts ObjectiveMethods to and from one flat JSON object by working on JsonElement trees
 * instead of a generated field layout. Encoding writes adapter entries as boolean keys, then adds
 * experimental and reasons only when they carry something. Decoding walks every key, pulls out
 * those two names and keeps other keys only when their value is a bare boolean. Both directions
 * throw SerializationException outside the Json format.
 */
package com.seldaro.ai.training

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Reads and writes the flat JSON shape of [ObjectiveMethods]; JSON only. */
object ObjectiveMethodsSerializer : KSerializer<ObjectiveMethods> {
    private val delegate: KSerializer<JsonElement> = JsonElement.serializer()
    /**
     * Borrowing JsonElement's descriptor presents this type as an arbitrary JSON element rather
     * than a fixed class shape.
     */
    override val descriptor: SerialDescriptor = delegate.descriptor

    override fun serialize(encoder: Encoder, value: ObjectiveMethods) {
        val json = encoder as? JsonEncoder ?: throw SerializationException("ObjectiveMethods is JSON-only")
        json.encodeJsonElement(buildJsonObject {
            value.adapters.forEach { (name, applicable) -> put(name, applicable) }
            // A false flag is omitted, and decoding defaults it to false, so the value
            // round-trips.
            if (value.experimental) put("experimental", true)
            if (value.reasons.isNotEmpty()) put("reasons", buildJsonObject { value.reasons.forEach { (k, v) -> put(k, v) } })
        })
    }

    override fun deserialize(decoder: Decoder): ObjectiveMethods {
        val json = decoder as? JsonDecoder ?: throw SerializationException("ObjectiveMethods is JSON-only")
        // A root that is not an object, such as an array or null, decodes to the empty default
        // instead of failing.
        val root = json.decodeJsonElement() as? JsonObject ?: return ObjectiveMethods()
        val adapters = linkedMapOf<String, Boolean>()
        var experimental = false
        val reasons = linkedMapOf<String, String>()
        for ((key, value) in root) {
            // experimental is true only when the primitive's content is "true", so both true and
            // the string "true" count; any other value gives false.
            when (key) {
                "experimental" -> experimental = (value as? JsonPrimitive)?.content == "true"
                "reasons" -> (value as? JsonObject)?.forEach { (k, v) ->
                    (v as? JsonPrimitive)?.takeIf { it.isString }?.let { reasons[k] = it.content }
                }
                // Everything else is an open-ended adapter-name → bool entry; non-boolean values are
                // ignored rather than failing.
                else -> {
                    // Only unquoted non-null primitives pass. For example, {"a": true, "b":
                    // "true", "c": 1, "d": null} keeps only a=true, because c's content "1"
                    // matches neither branch.
                    val raw = (value as? JsonPrimitive)?.takeIf { it !is JsonNull && !it.isString }?.content
                    when (raw) { "true" -> adapters[key] = true; "false" -> adapters[key] = false }
                }
            }
        }
        return ObjectiveMethods(adapters, experimental, reasons)
    }
}
