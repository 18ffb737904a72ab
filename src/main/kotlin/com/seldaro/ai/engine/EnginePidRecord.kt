package com.seldaro.ai.engine

import com.seldaro.ai.training.process.ProcessTimestamps
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The content of the engine's PID file: the engine's published identity and
 * the GUI instance that owns it.
 */
data class EnginePidRecord(
    /** Engine process id. */
    val pid: Long,
    /** Path of the engine binary. */
    val binary: String,
    /** Start time of the engine process, when known. */
    val startedAt: Instant?,
    /** Path of the engine's Unix socket. */
    val socketPath: String,
    /** Loopback HTTP port. */
    val httpPort: Int,
    /** pid of the GUI instance holding the lease. */
    val ownerPid: Long,
    val ownerStartedAt: Instant?,
) {
    /**
     * Keys written here must match the ones parse reads back.
     */
    fun toJson(): JsonObject = buildJsonObject {
        put("pid", pid)
        put("binary", binary)
        // A null timestamp is written as JSON null rather than being left out.
        put("started", startedAt?.let(ProcessTimestamps::format))
        put("socket_path", socketPath)
        put("http_port", httpPort)
        put("owner_pid", ownerPid)
        put("owner_started", ownerStartedAt?.let(ProcessTimestamps::format))
    }

    companion object {
        /** null when the body is not a JSON object carrying every required
         *  field. */
        fun parse(text: String): EnginePidRecord? {
            // Malformed JSON and a top-level value that is not an object both give null.
            val obj = (try {
                Json.parseToJsonElement(text)
            } catch (_: Exception) {
                return null
            } as? JsonObject) ?: return null
            // An array or object under a key is treated as missing.
            fun primitive(key: String) = obj[key] as? JsonPrimitive
            // pid, binary, socket_path, http_port and owner_pid are required. A JSON null for
            // binary or socket_path also rejects the record because contentOrNull returns null.
            // The two timestamps never cause a rejection.
            return EnginePidRecord(
                pid = primitive("pid")?.longOrNull ?: return null,
                binary = primitive("binary")?.contentOrNull ?: return null,
                startedAt = ProcessTimestamps.parse(primitive("started")?.contentOrNull),
                socketPath = primitive("socket_path")?.contentOrNull ?: return null,
                httpPort = primitive("http_port")?.intOrNull ?: return null,
                ownerPid = primitive("owner_pid")?.longOrNull ?: return null,
                ownerStartedAt = ProcessTimestamps.parse(primitive("owner_started")?.contentOrNull),
            )
        }
    }
}
