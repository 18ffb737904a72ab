/*
 * Holds one validation outcome as a kotlinx.serialization record that pairs the ok flag with
 * optional issues, normalized and preview JSON, an estimate and a dataset summary.
 */
package com.seldaro.ai.training

import com.seldaro.ai.training.spec.SpecIssue
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only ok must be present when decoding; any missing field falls back to null or an empty issue
 * list, and the spec fields use snake_case JSON names.
 */
@Serializable
data class ValidationReport(
    val ok: Boolean,
    @SerialName("spec_version") val specVersion: Int? = null,
    @SerialName("spec_revision_required") val specRevisionRequired: Int? = null,
    @SerialName("spec_hash") val specHash: String? = null,
    val issues: List<SpecIssue> = emptyList(),
    val normalized: JsonObject? = null,
    @SerialName("resolved_preview") val resolvedPreview: JsonObject? = null,
    val estimate: Estimate? = null,
    val dataset: ValidationDatasetSummary? = null,
)
