/*
 * Describes one GPU by a required name, with nullable driver, compute capability and memory bytes.
 */
package com.seldaro.ai.training.probe

data class NvidiaGpu(
    val name: String,
    val driver: String?,
    val computeCapability: String?,
    val memoryBytes: Long?,
)
