package com.seldaro.ai.agent

import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * Helper to create a new pending edit. [PendingEdit.createdAtMs] is set at creation time
 * and falls back to 0 if the clock cannot be read.
 */
@OptIn(ExperimentalTime::class, ExperimentalUuidApi::class)
fun newPendingEdit(
    filePath: String,
    originalContent: String?,
    newContent: String,
    rationale: String? = null,
): PendingEdit {
    // A random UUID gives each edit a distinct id without a shared counter.
    val id = Uuid.random().toString()
    // If reading the clock throws, the edit is still created with createdAtMs 0.
    val createdAtMs = try {
        Clock.System.now().toEpochMilliseconds()
    } catch (_: Exception) {
        0L
    }
    return PendingEdit(
        id = id,
        filePath = filePath,
        originalContent = originalContent,
        newContent = newContent,
        rationale = rationale,
        createdAtMs = createdAtMs,
    )
}
