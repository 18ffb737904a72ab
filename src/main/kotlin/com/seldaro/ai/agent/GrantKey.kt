package com.seldaro.ai.agent

/** Identity of an approval grant: the surface, the tool, and the scope it was made under. */
data class GrantKey(
    val surfaceFingerprint: String,
    val toolName: String,
    val scopeKey: String,
)
