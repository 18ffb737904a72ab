@file:JvmName("AuditLogEntryKt")

package com.seldaro.ai.policy

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Extra keys would otherwise fail the whole line and drop it.
 */
private val auditJson = Json { ignoreUnknownKeys = true }

// Parses newline-delimited JSON, skipping blank lines and entries that fail to decode.
fun parseAuditLogNdjson(body: String): List<AuditLogEntry> =
    body.lineSequence()
        .map(String::trim)
        .filter(String::isNotEmpty)
        .mapNotNull { line ->
            try {
                auditJson.decodeFromString<AuditLogEntry>(line)
            } catch (e: Exception) {
                // One malformed line is skipped rather than failing the whole body.
                null
            }
        }
        .toList()
