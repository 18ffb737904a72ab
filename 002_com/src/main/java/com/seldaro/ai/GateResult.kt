package com.seldaro.ai

/** Result of comparing installed version to policy. */
private enum class GateResult {
    /**
     * Private at top level, so only code in this file can use these values.
     */
    Allowed,
    UpdateRecommended,
    UpdateRequired,
}
