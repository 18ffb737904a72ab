package com.seldaro.ai.llama

import com.seldaro.ai.engine.gguf.GgufHeaderReader
import com.seldaro.ai.engine.gguf.GgufReadResult
import com.seldaro.ai.engine.inference.ModelLoadException
import com.seldaro.ai.engine.registry.FileByteSource
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.inference.KherudArchList
import java.io.File

/**
 * Preflight checks that make the engine's refusals actionable. They name the file, the field, the value,
 * and the remedy.
 */
internal object KherudPreflight {

    /**
     * Checks run in a fixed order and the first failure throws a ModelLoadException; returning
     * normally means the model may be loaded, including when the header gives no verdict.
     */
    fun check(modelFilePath: String, config: LlamaConfig) {
        // The adapter-list test runs before any file access, so a configuration the in-process
        // engine cannot serve is refused even when its files are also missing.
        if (!kherudCanApply(config.loraAdapters)) {
            throw ModelLoadException(
                "sidecar_required",
                "The in-process engine can apply one LoRA adapter at scale 1.0 only " +
                    "(${config.loraAdapters.size} requested).",
                "Adapter sets and scaled adapters are served by the llama-server sidecar.",
            )
        }
        val modelFile = File(modelFilePath)
        if (!modelFile.isFile) {
            throw ModelLoadException(
                "file_missing",
                "The model file is gone: $modelFilePath",
                FailureCodes.remedy("file_missing"),
            )
        }
        // Only the first missing adapter, in list order, is reported.
        config.loraAdapters.firstOrNull { !File(it.path).isFile }?.let { missing ->
            throw ModelLoadException(
                "file_missing",
                "The LoRA adapter file is gone: ${missing.path}",
                FailureCodes.remedy("file_missing"),
            )
        }
        // Header verdicts are best effort: a header that cannot be read is logged and the check passes.
        val header = try {
            // use closes the byte source even when the reader throws.
            FileByteSource(modelFile).use { GgufHeaderReader.read(it) }
        } catch (e: Exception) {
            Logger.w("LlamaEngine", "GGUF preflight could not read $modelFilePath: ${e.message}")
            // Returning here passes the file with no type or architecture check.
            return
        }
        val parsed = header as? GgufReadResult.Parsed
        // A read result that is not Parsed, or a Parsed result with no header, also passes
        // silently.
        val gguf = parsed?.header ?: return
        // Only the first true branch throws, so a LoRA adapter file reports adapter_not_model
        // rather than gguf_type_unsupported.
        when {
            gguf.isAdapter -> throw ModelLoadException(
                "adapter_not_model",
                "'${modelFile.name}' is a LoRA adapter, not a model.",
                FailureCodes.remedy("adapter_not_model"),
            )
            !gguf.isModel -> throw ModelLoadException(
                "gguf_type_unsupported",
                "'${modelFile.name}' is a GGUF of type '${gguf.type}', not a model.",
            )
            // A header with no architecture skips this check.
            gguf.architecture != null && !KherudArchList.supports(gguf.architecture) -> throw ModelLoadException(
                "arch_unsupported",
                "The in-process engine (kherud 4.2.0 (llama.cpp b4916)) does not know the " +
                    "'${gguf.architecture}' architecture.",
                "The llama-server sidecar serves it; install the inference runtime from the Model Library.",
            )
        }
    }
}
