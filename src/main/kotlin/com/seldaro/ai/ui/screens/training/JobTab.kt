package com.seldaro.ai.ui.screens.training

/** A job screen tab with its display label. */
enum class JobTab(val label: String) {
    /**
     * Ordinal and entries follow this declaration order.
     */
    OVERVIEW("Overview"),
    LOGS("Logs"),
    SAMPLES("Samples"),
    ARTIFACTS("Artifacts"),
    SPEC("Spec"),
}
