package com.seldaro.ai.training.controller

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Event types the controller emits itself, and builders for their payloads.
 */
object OwnerEvents {
    const val V = 1

    // Lifecycle ---------------------------------------------------------
    const val TYPE_WARNING = "warning"
    const val TYPE_REGISTERED = "registered"
    const val TYPE_INTERRUPTED = "interrupted"

    // Sleep management ---------------------------------------------------
    const val TYPE_SLEEP_INHIBIT = "sleep_inhibit"

    const val TYPE_HOST_SUSPENDED = "host_suspended"

    const val TYPE_PROGRESS = "progress"
    const val TYPE_PHASE = "phase"
    const val TYPE_SAMPLE = "sample"
    const val TYPE_ERROR = "error"
    const val TYPE_LOG = "log"

    /** Payload for a queued job: its queue position and an optional reason. */
    fun queued(position: Int, reason: String?): JsonObject =
        buildJsonObject {
            // Position is written as a JSON number, not a string.
            put("position", JsonPrimitive(position))
            // A null reason leaves the key out entirely instead of writing a JSON null, so readers
            // must treat a missing "reason" as absent.
            reason?.let { put("reason", JsonPrimitive(it)) }
        }
}
