package com.seldaro.ai.training.inference

/**
 * Null contextTokens omits -c, empty adapters add no LoRA flags, and useMmap false adds
 * --load-mode none.
 */
data class LlamaServerLaunch(
    val modelPath: String,
    val port: Int,
    val contextTokens: Int?,
    val gpuLayers: Int,
    /** `--lora` paths. */
    val adapters: List<String> = emptyList(),
    /**
     * A Jinja template for `--chat-template-file`, or null to use the GGUF-embedded one.
     */
    val chatTemplateFile: String? = null,
    val useMmap: Boolean = true,
    /**
     * The served model id.
     */
    val alias: String? = null,
)
