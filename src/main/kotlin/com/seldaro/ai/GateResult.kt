package com.seldaro.ai

/** Result of comparing installed version to policy. */
internal enum class GateResult {
    Allowed,
    UpdateRecommended,
    UpdateRequired,
}
