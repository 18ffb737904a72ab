package com.seldaro.ai.engine.registry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How a model's weights are stored on disk. Serialized by wire value; unknown values fall back
 * to null in [Companion.fromWire].
 */
@Serializable
public enum class ModelFormat(public val wire: String) {
    @SerialName("gguf") GGUF("gguf"),
    @SerialName("gguf-split") GGUF_SPLIT("gguf-split"),
    @SerialName("safetensors-dir") SAFETENSORS_DIR("safetensors-dir"),
    @SerialName("mlx") MLX("mlx"),
    @SerialName("onnx") ONNX("onnx"),
    @SerialName("safetensors") SAFETENSORS("safetensors");

    companion object {
        /**
         * Exact, case-sensitive match on wire; null or an unknown value gives null.
         */
        public fun fromWire(value: String?): ModelFormat? = entries.firstOrNull { it.wire == value }
    }
}
