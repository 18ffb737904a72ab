/*
 * Holds the outcome of validating a spec locally and converts it to the shared ValidationReport
 * shape.
 */
package com.seldaro.ai.training.spec

import com.seldaro.ai.training.ValidationReport
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/** The result of validating a spec on this side: the parsed root, every issue, and the hash of a spec without errors. */
data class LocalSpecValidation(
    val element: JsonElement?,
    val issues: List<SpecIssue>,
    val specHash: String?,
) {
    /**
     * Only error-severity issues affect ok, so a spec with nothing but non-error issues still
     * passes. In toReport, specVersion is filled only when the root is an object.
     */
    val ok: Boolean get() = issues.none { it.isError }

    /** The same result in the trainer's report shape. */
    fun toReport(): ValidationReport = ValidationReport(
        ok = ok,
        specVersion = ((element as? JsonObject)?.get("spec_version") as? JsonPrimitive)?.intOrNull,
        specHash = specHash,
        issues = issues,
    )
}
