/*
 * Holds a model's lineage as a serializable record whose fields default to null and map to
 * snake_case JSON keys; isEmpty tells whether any lineage was recorded.
 */
package com.seldaro.ai.engine.registry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Lineage of a model: producing job, spec/dataset hashes and base/parent references. */
@Serializable
data class LineageInfo(
    @SerialName("job_id") val jobId: String? = null,
    @SerialName("spec_hash") val specHash: String? = null,
    @SerialName("resolved_hash") val resolvedHash: String? = null,
    @SerialName("dataset_sha256") val datasetSha256: String? = null,
    @SerialName("base_ref") val baseRef: String? = null,
    @SerialName("parent_model_id") val parentModelId: String? = null,
) {
    /**
     * True only when all six fields are null; a field holding an empty string still counts as set.
     */
    val isEmpty: Boolean get() =
        jobId == null && specHash == null && resolvedHash == null &&
        datasetSha256 == null && baseRef == null && parentModelId == null
}
