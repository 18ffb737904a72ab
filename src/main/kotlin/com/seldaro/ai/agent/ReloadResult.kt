package com.seldaro.ai.agent

import androidx.compose.runtime.internal.StabilityInferred

/** Counts of what a reload loaded and dropped. */
@StabilityInferred(parameters = 1)
data class ReloadResult(
    val loaded: Int,
    val dropped: Int,
)
