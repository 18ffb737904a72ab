/*
 * Writes a planned attempt as a JSON object with snake_case keys and reads one back from a file.
 * toJson leaves out a null resumeFrom and null override fields. read returns null when the file
 * gives no object or no integer attempt, and defaults any missing or mistyped optional field.
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.training.ResumeOverrides
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * A planned attempt.
 *
 * @property resumeFrom where to resume from, or null for a fresh attempt.
 */
public data class AttemptPlan(
    val attempt: Int,
    val resumeFrom: String? = null,
    val export: Boolean = false,
    val overrides: ResumeOverrides? = null,
) {
    public fun toJson(): JsonObject = buildJsonObject {
        put("attempt", attempt)
        // A null resumeFrom is left out, not written as null, so read finds it missing and yields
        // null again.
        resumeFrom?.let { put("resume_from", it) }
        put("export", export)
        // An overrides object is written even when both fields are null; read turns that empty
        // object back into ResumeOverrides(null, null).
        overrides?.let { o ->
            putJsonObject("overrides") {
                o.perDeviceBatchSize?.let { put("per_device_batch_size", it) }
                o.gradientAccumulationSteps?.let { put("gradient_accumulation_steps", it) }
            }
        }
    }

    public companion object {
        public fun read(file: File): AttemptPlan? {
            val obj = ControllerFiles.readObject(file) ?: return null
            // A missing attempt, or one such as 2.5 with no integer value, makes the whole plan
            // unreadable.
            val attempt = (obj["attempt"] as? JsonPrimitive)?.longOrNull?.toInt() ?: return null
            // export is true only when the value's content is exactly "true", so a missing or
            // other value gives false; resumeFrom keeps only string values.
            return AttemptPlan(
                attempt = attempt,
                resumeFrom = (obj["resume_from"] as? JsonPrimitive)?.takeIf { it.isString }?.content,
                export = (obj["export"] as? JsonPrimitive)?.content == "true",
                overrides = (obj["overrides"] as? JsonObject)?.let { o ->
                    ResumeOverrides(
                        (o["per_device_batch_size"] as? JsonPrimitive)?.longOrNull?.toInt(),
                        (o["gradient_accumulation_steps"] as? JsonPrimitive)?.longOrNull?.toInt(),
                    )
                },
            )
        }
    }
}
