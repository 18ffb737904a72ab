package com.seldaro.ai.llama

/**
 * Only loraAdapters, chatTemplate and useJinja feed KherudReloadKey, so changing any other field
 * alone does not cause a reload.
 */
data class LlamaConfig(
    val contextTokens: Int = 4096,
    val gpuLayers: Int = -1,
    val threads: Int? = null,
    /** Logical batch (n_batch). */
    val batchSize: Int = 512,
    /** Inline chat template (--chat-template). Carried on the reload key, so changing it reloads the
     *  model. */
    val chatTemplate: String? = null,
    /** Render the prompt through the model's Jinja chat template. */
    val useJinja: Boolean = false,
    /** LoRA adapters (.gguf) applied at load; an empty list is no adapter. The in-process engine
     *  applies only what [kherudCanApply] accepts. */
    val loraAdapters: List<LoraAdapter> = emptyList(),
    /** Memory-map the model file (mmap); false reads it into RAM. */
    val useMmap: Boolean = true,
)
