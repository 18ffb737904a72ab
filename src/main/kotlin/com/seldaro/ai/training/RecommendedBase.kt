package com.seldaro.ai.training

import kotlinx.serialization.Serializable

/** The estimate and fit verdict applied to a base: memory, adapter, backend, would-load? */
@Serializable
data class RecommendedBase(
    val base: TrainableBase,
    val backend: String?,
    val adapter: String,
    val estimate: Estimate,
    val fit: FitVerdict,
    val allowed: Boolean,
    val reason: String? = null,
)
