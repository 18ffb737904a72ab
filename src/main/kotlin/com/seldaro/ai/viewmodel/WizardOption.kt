package com.seldaro.ai.viewmodel

/** A selectable choice with its current availability; [reason] explains why it is unavailable. */
data class WizardOption(
    val value: String,
    val label: String,
    val enabled: Boolean,
    val reason: String? = null,
    val experimental: Boolean = false,
    val detail: String? = null,
)
