package com.seldaro.ai.ai.catalog

/** What a managed-runner pull would do, surfaced so the UI can disclose it. */
data class ManagedInspection(
    /** True when the model is already present in the runner's managed store. */
    val alreadyPresent: Boolean,
    /** Human-readable disclosure. */
    val disclosure: String,
)
