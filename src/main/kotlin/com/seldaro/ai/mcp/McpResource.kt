/*
 * Serializable resource descriptor whose mime type defaults to text/plain unless given.
 */
package com.seldaro.ai.mcp

import kotlinx.serialization.Serializable

@Serializable
data class McpResource(
    val uri: String,
    val name: String,
    val description: String? = null,
    val mimeType: String? = "text/plain",
)
