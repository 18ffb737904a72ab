package com.seldaro.ai.engine

import com.seldaro.ai.ai.ModelLicense
import com.seldaro.ai.ai.ModelTask

/**
 * A model installed on disk.
 *
 * Carries provenance ([sha256], [sourceId], [sourceUrl], [license],
 * [licenseSource], [quantization], …) describing which model this is and
 * where it came from. All provenance fields have defaults.
 */
data class LocalModelInfo(
    val id: String,
    val version: String,
    val path: String,
    val sizeBytes: Long,
    val isReady: Boolean,
    // --- Provenance (nullable/defaulted) ---
    val sha256: String = "",
    val displayName: String = "",
    /** Catalog pipeline tag when known (for example [ModelTask.TEXT_GENERATION]). */
    val task: ModelTask? = null,
    val sourceId: String = "curated",
    val sourceUrl: String? = null,
    val license: ModelLicense = ModelLicense.UNKNOWN,
    val licenseSource: LicenseProvenance = LicenseProvenance.UNDECLARED,
    val quantization: String? = null,
    val integrity: IntegrityPolicy = IntegrityPolicy.REQUIRED,
    val licenseAcceptedAtEpochMs: Long? = null,
    val catalogRevision: String? = null,
    /** A newer revision than [catalogRevision] is available. */
    val updateAvailable: Boolean = false,
    // --- Multi-format provenance (defaulted) ---
    val kind: com.seldaro.ai.engine.registry.ModelKind = com.seldaro.ai.engine.registry.ModelKind.MODEL,
    val origin: com.seldaro.ai.engine.registry.ModelOrigin? = null,
    val format: com.seldaro.ai.engine.registry.ModelFormat? = null,
    /** Shard file names relative to [path] (else empty). */
    val shards: List<String> = emptyList(),
) {
    /**
     * Resolves the backend-loadable artifact for this install: the first shard of the shard list,
     * a canonical `model.<ext>` file, or a single weight file found by the fallback scan.
     * Returns `null` for non-`MODEL` kinds, for `SAFETENSORS_DIR` and `MLX` formats, and for
     * `.bin` or `mmproj` files found by the fallback.
     */
    fun modelFile(): String? {
        if (kind != com.seldaro.ai.engine.registry.ModelKind.MODEL) return null
        // For these formats no single file is returned, even if weight files exist under path.
        if (format == com.seldaro.ai.engine.registry.ModelFormat.SAFETENSORS_DIR ||
            format == com.seldaro.ai.engine.registry.ModelFormat.MLX
        ) return null
        // With shards listed, only the first shard counts: if it is missing the result is null,
        // and the canonical names and the fallback scan are not tried.
        if (shards.isNotEmpty()) return "$path/${shards.first()}".takeIf { fileExists(it) }
        // Canonical filenames first, then the fallback weight-file scan.
        for (ext in listOf("gguf", "onnx", "safetensors")) {
            // Order sets precedence: if both model.gguf and model.onnx exist, model.gguf is
            // returned.
            val candidate = "$path/model.$ext"
            if (fileExists(candidate)) return candidate
        }
        // If the scan finds no weight file, the result is null.
        val fallback = findFirstWeightFile(path) ?: return null
        // Reject `.bin` files and GGUF sidecars (`mmproj`) found by the fallback.
        val name = fallback.substringAfterLast('/').substringAfterLast('\\').lowercase()
        // The name is cut at both '/' and '\' and lowercased, so "C:\m\Model.BIN" gives
        // "model.bin" and is rejected.
        return fallback.takeUnless { name.endsWith(".bin") || name.contains("mmproj") }
    }
}
