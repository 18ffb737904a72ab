package com.seldaro.ai.training.lease

import com.seldaro.ai.training.process.ProcessTimestamps
import com.seldaro.ai.training.process.ProcessTree
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Structured owner metadata. Serialized as a single-line JSON document inside the lock file's
 * body.
 */
data class OwnerInfo(
    val pid: Long,
    val startInstant: java.time.Instant?,
    val exe: String?,
    val kind: OwnerKind?,
    /** Raw `kind` value exactly as parsed from the lock body — preserves unknown wires. */
    val kindWire: String?,
    val command: String?,
    val apiPort: Int?,
    val host: String?,
    val claimedAt: java.time.Instant?,
    val v: Int = 1,
) {
    /**
     * True iff [pid] referred to a live process at the moment of this check AND (when a start
     * instant was recorded) the recorded start instant matches the live process's start
     * instant.
     *
     * Returns `true` when [host] is non-null but differs from the caller's — a lock taken on
     * another machine cannot be invalidated by a local PID scan.
     */
    fun isPlausiblyLive(thisHost: String): Boolean {
        // A remote holder is assumed live because a local PID lookup says nothing about another
        // machine.
        if (host != null && host != thisHost) return true
        val live = ProcessHandle.of(pid).orElse(null) ?: return false
        if (!live.isAlive) return false
        // Without a recorded start instant, a live process with this PID is enough.
        val recorded = startInstant ?: return true // no recorded start instant: accept
        // A reused PID belongs to a process with a different start instant, so only a matching
        // instant confirms the recorded holder.
        return ProcessTree.startInstantsMatch(recorded, live.info().startInstant().orElse(null))
    }

    /**
     * Render this info as a single-line JSON document.
     */
    fun toJson(): String = buildJsonObject {
        put("v", v)
        put("pid", pid)
        put("start_instant", startInstant?.let { ProcessTimestamps.format(it) })
        put("exe", exe)
        put("kind", kind?.wire ?: kindWire) // emit raw wire so unknown values roundtrip
        // Unlike the other fields, a null `command` is omitted rather than written as null.
        if (command != null) put("command", command)
        put("api_port", apiPort)
        put("host", host)
        put("claimed_at", claimedAt?.let { ProcessTimestamps.format(it) })
    }.toString()

    companion object {
        /**
         * Parse [text] as an [OwnerInfo] JSON document. Returns `null` when the document is not
         * valid JSON, not an object, or has no integer `pid` field.
         */
        fun parse(text: String?): OwnerInfo? {
            if (text.isNullOrBlank()) return null
            val obj = try {
                Json.parseToJsonElement(text) as? JsonObject
            } catch (e: Exception) {
                // Malformed text yields null instead of throwing, like a missing body.
                null
            } ?: return null
            // `pid` is the only required field; every other field may be absent or null.
            val pid = obj.primitive("pid")?.longOrNull ?: return null

            val kindWire = obj.primitive("kind")?.contentOrNull
            val startInstant = ProcessTimestamps.parse(obj.primitive("start_instant")?.contentOrNull)
            val exe = obj.primitive("exe")?.contentOrNull
            val kind = OwnerKind.fromWire(kindWire)
            val command = obj.primitive("command")?.contentOrNull
            // A non-integer or out-of-range `api_port` reads as null rather than failing the
            // parse.
            val apiPort = obj.primitive("api_port")?.intOrNull
            val host = obj.primitive("host")?.contentOrNull
            val claimedAt = ProcessTimestamps.parse(obj.primitive("claimed_at")?.contentOrNull)
            // A body without `v` is read as version 1.
            val version = obj.primitive("v")?.intOrNull ?: 1

            return OwnerInfo(
                pid = pid,
                startInstant = startInstant,
                exe = exe,
                kind = kind,
                kindWire = kindWire,
                command = command,
                apiPort = apiPort,
                host = host,
                claimedAt = claimedAt,
                v = version,
            )
        }

        private fun JsonObject.primitive(key: String): JsonPrimitive? {
            val v = this[key] ?: return null
            // An explicit JSON null reads the same as a missing key.
            if (v is JsonNull) return null
            // `jsonPrimitive` throws for a nested object or array; such a value reads as absent.
            return runCatching { v.jsonPrimitive }.getOrNull()
        }
    }
}
