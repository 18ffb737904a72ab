/*
 * Walks the models root's visible subdirectories in name order, so results are deterministic. Each
 * one's parsed version.json must name its own directory. A valid install is reported together with
 * whether its declared weights exist.
 */
package com.seldaro.ai.engine

import com.seldaro.ai.engine.registry.QuarantinedModel
import com.seldaro.ai.platform.Logger
import java.io.File

/**
 * Lists the installs under the models directory: every `<id>/version.json`. An install whose
 * version.json does not parse is moved to `.quarantine/` and reported instead of listed.
 */
object ModelDirectoryScan {
    val WEIGHT_EXTENSIONS = setOf("gguf", "onnx", "safetensors")

    fun scan(root: File): ModelScan {
        val installs = mutableListOf<ScannedInstall>()
        val quarantined = mutableListOf<QuarantinedModel>()
        // listFiles returns null when root is missing or not a directory, which yields an empty
        // scan. Dot-named folders such as .quarantine are skipped.
        val dirs = root.listFiles()?.filter { it.isDirectory && !it.name.startsWith(".") }.orEmpty()
        for (dir in dirs.sortedBy { it.name }) {
            val versionFile = File(dir, "version.json")
            if (!versionFile.isFile) continue
            val info = runCatching { VersionJson.decodeFromString<VersionInfo>(versionFile.readText()) }.getOrNull()
            // Folder llama whose file says id mistral is quarantined with the reason version.json
            // names 'mistral'.
            if (info == null || info.id != dir.name) {
                val reason = if (info == null) "unreadable version.json" else "version.json names '${info.id}'"
                val target = File(File(root, ".quarantine"), "${dir.name}-${System.currentTimeMillis()}")
                target.parentFile.mkdirs()
                // If the rename fails, the directory stays in place and appears in neither list.
                if (dir.renameTo(target)) {
                    Logger.w("ModelDirectoryScan", "Quarantined '${dir.name}': $reason")
                    quarantined += QuarantinedModel(dir.name, target.path, reason)
                }
                continue
            }
            installs += ScannedInstall(dir, info, weightsPresent(dir, info))
        }
        return ModelScan(installs, quarantined)
    }

    /**
     * Shards take precedence over weightFile. Only when neither is declared does any weight file
     * found in the directory count.
     */
    private fun weightsPresent(dir: File, info: VersionInfo): Boolean = when {
        info.shards.isNotEmpty() -> info.shards.all { File(dir, it.name).isFile }
        info.weightFile.isNotBlank() -> File(dir, info.weightFile).isFile
        else -> findFirstWeightFile(dir.path) != null
    }
}
