package com.seldaro.ai.training.process

/** Result of a job-wide stop. */
data class ReapOutcome(
    val job: String,
    val killed: List<Long>,
    val mismatched: List<Long>,
    val survivors: List<Long>,
)
