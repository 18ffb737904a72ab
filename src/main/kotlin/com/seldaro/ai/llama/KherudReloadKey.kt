package com.seldaro.ai.llama

/**
 * The identity of a resident model: its id plus the configuration values that are fixed at load time.
 * A change to any member means the model must reload.
 */
internal data class KherudReloadKey(
    val modelId: String,
    val adapters: List<LoraAdapter>,
    val chatTemplate: String?,
    val useJinja: Boolean,
) {
    companion object {
        /**
         * Data-class equality compares adapters element by element in order, so reordering the
         * same adapters forces a reload.
         */
        fun of(modelId: String, config: LlamaConfig) = KherudReloadKey(
            modelId = modelId,
            adapters = config.loraAdapters,
            chatTemplate = config.chatTemplate,
            useJinja = config.useJinja,
        )
    }
}
