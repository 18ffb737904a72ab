package com.seldaro.ai.ui.screens.training.components

import com.seldaro.ai.engine.registry.VolumeFlags
import com.seldaro.ai.engine.registry.defaultImportMode
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.ImportMode
import com.seldaro.ai.training.ModelImportRequest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Pure logic for model import: detecting a pasted path's shape, hinting
 * copy-vs-reference and the license gate.
 *
 * [copyRecommended] is a heuristic over the path string only.
 */
object ImportHints {
    private val REMOVABLE_PREFIXES = listOf("/Volumes/", "/media/", "/run/media/")

    // Removable volumes and network shares
    fun copyRecommended(path: String): Boolean {
        // Backslashes become slashes so a Windows UNC path like \\host\share also matches the "//"
        // network-share check.
        val p = path.replace('\\', '/')
        return REMOVABLE_PREFIXES.any { p.startsWith(it) } || p.startsWith("//")
    }

    fun isGgufPath(path: String): Boolean = path.trim().lowercase().endsWith(".gguf")

    /**
     * An MLX conversion names its weights `weights.safetensors` (sharded:
     * `weights.<n>.safetensors`, or `.npz`) and writes a `quantization`
     * block into config.json.
     */
    fun isMlxFolder(configJson: String?, fileNames: List<String>): Boolean {
        // A matching weights file alone is enough; the whole name must match, e.g. weights.3.npz
        // but not model.safetensors.
        if (fileNames.any { MLX_WEIGHTS.matches(it) }) return true
        // A missing or unparseable config.json means not MLX rather than an error.
        val config = configJson?.let { runCatching { lenient.parseToJsonElement(it) }.getOrNull() } ?: return false
        val quant = (config as? JsonObject)?.get("quantization") as? JsonObject ?: return false
        // Require both quantization fields.
        return quant["group_size"] is JsonPrimitive && quant["bits"] is JsonPrimitive
    }

    const val CONVERT_RUNTIME_NOTE = "needs the convert runtime (≈1.5 GB, downloaded once on the host)"

    /** The artifact requested when converting a Hugging Face folder. */
    const val CONVERT_ARTIFACT = "gguf_q4_k_m"

    fun shape(path: String, isDirectory: Boolean?, configJson: String?, fileNames: List<String>): ImportShape =
        when {
            // A known file, or an unprobed .gguf path, can only be a GGUF
            // file; MLX and HF models are folders.
            isDirectory == false || (isDirectory == null && isGgufPath(path)) -> {
                // A file without a .gguf extension has no recognised shape.
                if (isGgufPath(path)) ImportShape.GGUF_FILE else ImportShape.UNKNOWN
            }
            // Checked before the HF case because an MLX folder also carries config.json.
            isMlxFolder(configJson, fileNames) -> ImportShape.MLX_FOLDER
            isDirectory == true || configJson != null -> ImportShape.HF_FOLDER
            else -> ImportShape.UNKNOWN
        }

    /**
     * Two ImportMode enums are involved; the registry's decision is mapped onto the training
     * request's mode.
     */
    fun defaultMode(shape: ImportShape, path: String): ImportMode =
        if (defaultImportMode(shape == ImportShape.HF_FOLDER,
                VolumeFlags(copyRecommended(path))) == com.seldaro.ai.engine.registry.ImportMode.COPY)
        {
            ImportMode.COPY
        } else {
            ImportMode.REFERENCE
        }

    /** Null when the request is valid; otherwise what is missing. */
    fun blocker(path: String, shape: ImportShape, acceptLicense: Boolean): String? = when {
        path.isBlank() -> "Choose a GGUF file or a Hugging Face model folder."
        // MLX folders are refused before the licence check, so that message wins over the licence
        // prompt.
        shape == ImportShape.MLX_FOLDER ->
            FailureCodes.remedy("mlx_dir_not_importable")
        !acceptLicense -> "Confirm you have the right to use this model file."
        else -> null
    }

    fun request(
        path: String,
        mode: ImportMode,
        name: String,
        acceptLicense: Boolean,
        convert: Boolean,
        shape: ImportShape,
    ): ModelImportRequest {
        val folder = shape == ImportShape.HF_FOLDER
        // The path is trimmed as in isGgufPath, and a blank name is sent as null.
        return ModelImportRequest(
            path = path.trim(),
            mode = mode,
            name = name.trim().takeIf { it.isNotEmpty() },
            acceptLicense = acceptLicense,
            // Conversion applies only to Hugging Face folders.
            convert = if (convert && folder) listOf(CONVERT_ARTIFACT) else null,
        )
    }

    private val lenient = Json { ignoreUnknownKeys = true }
    private val MLX_WEIGHTS = Regex("""weights(\.\d+)?\.(safetensors|npz)""")
}
