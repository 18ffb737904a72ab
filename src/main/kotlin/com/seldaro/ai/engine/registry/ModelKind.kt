package com.seldaro.ai.engine.registry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What a registry record holds on disk: a standalone model, a merged HF directory, or an adapter
 * in GGUF, PEFT or MLX form.
 */
@Serializable
public enum class ModelKind(public val wire: String) {
    @SerialName("model") MODEL("model"),
    @SerialName("adapter_gguf") ADAPTER_GGUF("adapter_gguf"),
    @SerialName("adapter_peft") ADAPTER_PEFT("adapter_peft"),
    @SerialName("adapter_mlx") ADAPTER_MLX("adapter_mlx"),
    @SerialName("merged_hf") MERGED_HF("merged_hf");

    companion object {
        // Unknown or missing values decode as plain models.
        public fun fromWire(value: String?): ModelKind = entries.firstOrNull { it.wire == value } ?: MODEL
    }
}
