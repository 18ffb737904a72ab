package com.seldaro.ai.engine

import com.seldaro.ai.ai.ModelLicense
import com.seldaro.ai.ai.ModelTask

/**
 * A model that is present on the device.
 *
 * @property path       Path to the model directory (the model file lives
 *                      inside, preferably at the canonical `model.<ext>` name).
 * @property sha256     SHA-256 digest of the model bytes (empty if not recorded).
 * @property sourceId   Where the model came from; defaults to `"curated"`.
 * @property sourceUrl  Source URL, if known.
 * @property license    License of the model.
 * @property quantization Quantization label, null if unknown.
 * @property integrity  Integrity policy applied to the model.
 * @property licenseAcceptedAtEpochMs
 *     Epoch ms the license was accepted; null if never.
 */
data class LocalModelInfo(
    val id: String,
    val version: String,
    val path: String,
    val sizeBytes: Long,
    /** Present and ready for use. */
    val isReady: Boolean,
    val sha256: String = "",
    val displayName: String = "",
    /** Task this install is for. Null when unknown. */
    val task: ModelTask? = null,
    val sourceId: String = "curated",
    val sourceUrl: String? = null,
    val license: ModelLicense = ModelLicense.UNKNOWN,
    val licenseSource: LicenseProvenance = LicenseProvenance.UNDECLARED,
    val quantization: String? = null,
    val integrity: IntegrityPolicy = IntegrityPolicy.REQUIRED,
    val licenseAcceptedAtEpochMs: Long? = null,
    val catalogRevision: String? = null,
    val updateAvailable: Boolean = false,
) {
    /** Weight file of this install: the canonical `model.<ext>` file when
     *  present, otherwise the first weight file found in [path]; null if
     *  there is none. */
    fun modelFile(): String? {
        val dir = path
        // Probe order sets precedence: when several canonical files exist, gguf beats onnx, bin,
        // then safetensors. For path "/m/a", "/m/a/model.gguf" is checked first.
        for (name in listOf("gguf", "onnx", "bin", "safetensors").map { "$dir/model.$it" }) {
            if (fileExists(name)) return name
        }
        // Only reached when no canonical name exists, so a canonical file always wins over any
        // other weight file in the directory.
        return findFirstWeightFile(dir)
    }
}
