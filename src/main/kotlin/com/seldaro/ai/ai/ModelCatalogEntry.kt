package com.seldaro.ai.ai

/**
 * A model the manager can browse and install.
 *
 * Optional native sibling probes ([siblingProbes]) may be empty.
 */
data class ModelCatalogEntry(
    val id: String,
    val displayName: String,
    val description: String,
    val family: String,             // e.g. "lfm2-350m"
    val task: ModelTask,
    val sizeBytes: Long,
    /** Expected SHA-256 of the model file; may be empty when the source doesn't provide one. */
    val sha256: String,
    /** List of download URLs for the model file. */
    val downloadUrls: List<String>,
    val capabilities: ModelCatalogCapabilities,
    val tier: ModelHardwareTier,
    /** RAM floor in GB. */
    val minRamGB: Double,
    /** Whether this entry is the catalog's default pick. */
    val isDefault: Boolean,
    /** Whether this model belongs to the "Tiny Stack" of small models. */
    val inTinyStack: Boolean,
    /** Native sibling probe paths — empty is fine. */
    val siblingProbes: List<String> = emptyList(),
    /** Whether to auto-install in the background on first run. */
    val isAutoInstallOnFirstRun: Boolean = false,
    /** `true` for research-track models. */
    val isResearchModel: Boolean = false,
    /** Source registry the entry came from — `curated` by default. */
    val sourceId: String = "curated",
    /** Normalized license of the model. */
    val license: ModelLicense = ModelLicense.UNKNOWN,
    /** Public landing page for the model, if known. */
    val sourceUrl: String? = null,
    /** Available quantization variants — e.g. `["Q4_K_M", "Q8_0"]`. */
    val quantizations: List<String> = emptyList(),
) {
}
