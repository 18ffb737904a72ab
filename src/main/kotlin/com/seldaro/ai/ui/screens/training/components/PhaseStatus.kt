package com.seldaro.ai.ui.screens.training.components

/** Where each phase sits in the progression. */
enum class PhaseStatus {
    /**
     * FAILED marks only the phase a failed job stopped in.
     */
    DONE, CURRENT, PENDING, FAILED
}
