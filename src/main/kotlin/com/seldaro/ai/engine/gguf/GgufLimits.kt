package com.seldaro.ai.engine.gguf

/** Upper bounds [GgufHeaderReader] checks every declared count and length against. */
data class GgufLimits(
    val maxTensorCount: Long = 1_000_000L,
    val maxKvCount: Long = 1_000_000L,
    val maxKeyBytes: Long = 64L * 1024,
    val maxStringBytes: Long = 16L * 1024 * 1024,
    val maxHeaderBytes: Long = 256L * 1024 * 1024,
)
