package com.seldaro.ai.training.process

import java.lang.ProcessHandle
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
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
 * One supervised attempt's pid record: the root process, an optional worker process and the
 * owning process, each with its start time and, where known, its executable.
 *
 * The `worker_*` fields are only written when [workerPid] is set.
 */
data class PidRecord(
    val job: String,
    val attempt: Int,
    val rootPid: Long,
    val rootStart: Instant?,
    val rootExe: String?,
    val workerPid: Long? = null,
    val workerStart: Instant? = null,
    val workerExe: String? = null,
    val ownerPid: Long,
    val ownerStart: Instant?,
) {
    fun toJson(): JsonObject = buildJsonObject {
        put("job", job)
        put("attempt", attempt)
        put("root_pid", rootPid)
        // An unknown start time is written as JSON null, which parse reads back as null.
        put("root_start", rootStart?.let(ProcessTimestamps::format))
        put("root_exe", rootExe)
        // Worker keys are omitted entirely, not written as null. Any worker start or exe set
        // without a workerPid is dropped.
        if (workerPid != null) {
            put("worker_pid", workerPid)
            put("worker_start", workerStart?.let(ProcessTimestamps::format))
            put("worker_exe", workerExe)
        }
        put("owner_pid", ownerPid)
        put("owner_start", ownerStart?.let(ProcessTimestamps::format))
    }

    companion object {
        /** The record written at spawn: root and owner identities only, no worker yet. */
        fun forSpawn(
            job: String,
            attempt: Int,
            root: ManagedProcess,
            owner: ProcessHandle = ProcessHandle.current(),
        ): PidRecord = PidRecord(
            job = job,
            attempt = attempt,
            rootPid = root.pid,
            rootStart = root.startInstant,
            rootExe = root.executablePath,
            ownerPid = owner.pid(),
            ownerStart = owner.info().startInstant().orElse(null),
        )

        /**
         * Parse a record; returns null when the text is not a JSON object or lacks `job`,
         * `root_pid` or `owner_pid`. Unknown fields are ignored.
         */
        fun parse(text: String): PidRecord? {
            // Malformed JSON is caught here, and any valid non-object such as an array falls
            // through to null.
            val obj = try {
                Json.parseToJsonElement(text) as? JsonObject
            } catch (_: Exception) {
                null
            } ?: return null
            val job = obj.string("job") ?: return null
            val rootPid = obj.long("root_pid") ?: return null
            val ownerPid = obj.long("owner_pid") ?: return null
            return PidRecord(
                job = job,
                attempt = obj["attempt"]?.primitiveOrNull()?.intOrNull ?: 1,
                rootPid = rootPid,
                rootStart = ProcessTimestamps.parse(obj.string("root_start")),
                rootExe = obj.string("root_exe"),
                workerPid = obj.long("worker_pid"),
                workerStart = ProcessTimestamps.parse(obj.string("worker_start")),
                workerExe = obj.string("worker_exe"),
                ownerPid = ownerPid,
                ownerStart = ProcessTimestamps.parse(obj.string("owner_start")),
            )
        }

        /**
         * JsonNull is itself a JsonPrimitive, so explicit nulls are filtered out here and read the
         * same as a missing key. Arrays and objects make jsonPrimitive throw, which also becomes
         * null.
         */
        private fun JsonElement.primitiveOrNull(): JsonPrimitive? =
            if (this is JsonNull) null else runCatching { jsonPrimitive }.getOrNull()

        /**
         * Only quoted values count, so "job": 5 yields null and parse rejects the record.
         */
        private fun JsonObject.string(key: String): String? =
            this[key]?.primitiveOrNull()?.takeIf { it.isString }?.contentOrNull

        private fun JsonObject.long(key: String): Long? =
            this[key]?.primitiveOrNull()?.longOrNull
    }
}
