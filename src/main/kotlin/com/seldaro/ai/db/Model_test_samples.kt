/*
 * Holds one recorded model output for a stored prompt, with an optional comparison model, verdict
 * and correction.
 */
package com.seldaro.ai.db

data class Model_test_samples(
    val id: Long,
    val modelId: String,
    val compareModelId: String?,
    val jobId: String?,
    val source: String,
    val promptJson: String,
    val output: String,
    val verdict: String?,
    val correction: String?,
    val exportedTo: String?,
    val createdAt: Long
)
