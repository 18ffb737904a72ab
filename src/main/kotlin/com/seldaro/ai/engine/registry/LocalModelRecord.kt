/*
 * Holds the stored metadata for one local model as a serializable record. Multi-word properties
 * map to snake_case keys through SerialName. Only id, display_name, origin, kind, format, location
 * and path lack defaults, so decoding needs just these seven keys.
 */
package com.seldaro.ai.engine.registry

import com.seldaro.ai.engine.LicenseProvenance
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When a key is absent on decode, the property takes its default: null for optional metadata,
 * empty lists for shards and aliases, AVAILABLE for status and UNDECLARED for licenseProvenance.
 * The check below looks only at kind and format, so status and shards do not affect its answer.
 */
@Serializable
data class LocalModelRecord(
    val id: String,
    @SerialName("display_name") val displayName: String,
    val origin: ModelOrigin,
    val kind: ModelKind,
    val format: ModelFormat,
    val location: ModelLocation,
    val path: String,
    val shards: List<String> = emptyList(),
    val sha256: String? = null,
    @SerialName("size_bytes") val sizeBytes: Long? = null,
    val arch: String? = null,
    @SerialName("param_count") val paramCount: Long? = null,
    val quant: String? = null,
    @SerialName("ctx_len") val ctxLen: Long? = null,
    @SerialName("has_chat_template") val hasChatTemplate: Boolean = false,
    @SerialName("chat_template_sha256") val chatTemplateSha256: String? = null,
    @SerialName("eos_token_id") val eosTokenId: Long? = null,
    val task: String? = null,
    val status: ModelStatus = ModelStatus.AVAILABLE,
    val verification: String? = null,
    val lineage: LineageInfo? = null,
    @SerialName("base_model_id") val baseModelId: String? = null,
    @SerialName("license_provenance") val licenseProvenance: LicenseProvenance =
        LicenseProvenance.UNDECLARED,
    val license: String? = null,
    @SerialName("license_note") val licenseNote: String? = null,
    val aliases: List<String> = emptyList(),
    val volume: VolumeFlags? = null,
    @SerialName("loaded_by") val loadedBy: String? = null,
) {
    /** True when this record is a model stored as GGUF or split GGUF. */
    fun isRunnableGguf(): Boolean =
        kind == ModelKind.MODEL &&
            (format == ModelFormat.GGUF || format == ModelFormat.GGUF_SPLIT)
}
