package com.seldaro.ai.mcp.outbound

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Reference to a secret that a [McpSecretResolver] turns into its value.
 */
@StabilityInferred(parameters = 1)
data class McpSecretRef(
    val name: String,
    val originPath: String? = null,
    val jsonPointer: String? = null,
    val credentialKey: String? = null,
)
