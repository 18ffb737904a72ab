package com.seldaro.ai.llama

/** A LoRA adapter to apply to the loaded model: a file path plus its scale. */
data class LoraAdapter(
    val path: String,
    val scale: Float = 1f,
)
