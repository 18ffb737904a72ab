package com.seldaro.ai.training.inference

/** A host memory reading; null values are unknown. */
data class HostMemory(
    val totalBytes: Long?,
    val availableBytes: Long?,
    val source: String,
)
