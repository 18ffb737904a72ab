package com.seldaro.ai.training.probe

/**
 * Outcome of the memory-cgroup check of whether CUDA allocations are charged,
 * with its result text and an optional reason.
 */
data class MemcgResult(val chargesCuda: Boolean?, val result: String, val reason: String?)
