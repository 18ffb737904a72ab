package com.seldaro.ai.ui.workspace

/**
 * UI-only copy & layout knobs for the workspace-setup shell.
 */
data class WorkspaceUiConfig(
    val tagline: String? = null,
    /**
     * Initial country dial code and country code; default `+91` / `in`.
     */
    val initialDialCode: String = "+91",
    val initialCountryCode: String = "in",
    val strings: WorkspaceUiStrings = WorkspaceUiStrings(),
)
