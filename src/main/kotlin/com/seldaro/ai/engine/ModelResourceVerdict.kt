package com.seldaro.ai.engine

/**
 * Outcome of the pre-download resource check.
 *
 * [refusal] blocks the download outright because the weights will not fit
 * on disk. [warning] lets the download proceed but tells the user their
 * declared RAM band won't be comfortable on this machine.
 */
data class ModelResourceVerdict(
    val refusal: String? = null,
    val warning: String? = null,
)
