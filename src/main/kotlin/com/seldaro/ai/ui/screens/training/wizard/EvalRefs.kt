/*
 * Builds JSON objects for the eval section, either a fixed "none" source or a held-out split from
 * a percentage string, and reads back which kind an eval object is.
 */
package com.seldaro.ai.ui.screens.training.wizard

import com.seldaro.ai.training.spec.Jcs
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// ── eval shorthands ───────────────────────────────────────────────────────────

object EvalRefs {
    val NONE = JsonObject(mapOf("source" to JsonPrimitive("none")))

    /**
     * Returns null for non-numeric input and for fractions outside (0, 0.5]. For example, " 20 "
     * gives fraction 0.2, while "60" or "0" gives null.
     */
    fun split(percent: String): JsonObject? {
        val p = percent.trim().toDoubleOrNull() ?: return null
        val fraction = p / 100.0
        if (fraction <= 0.0 || fraction > 0.5) return null
        return JsonObject(
            mapOf(
                "source" to JsonPrimitive("split"),
                "fraction" to Jcs.numberPrimitive(fraction),
            ))
    }

    /**
     * An absent eval, or one without a primitive source, reads as "default".
     */
    fun kind(eval: JsonObject?): String = (eval?.get("source") as? JsonPrimitive)?.content ?: "default"
}
