/*
 * Suspending source that lists resources and templates and reads content by URI.
 */
package com.seldaro.ai.mcp

interface McpResourceProvider {
    suspend fun listResources(): List<McpResource>
    suspend fun readResource(uri: String): ResourceContent
    suspend fun listResourceTemplates(): List<McpResourceTemplate>
}
