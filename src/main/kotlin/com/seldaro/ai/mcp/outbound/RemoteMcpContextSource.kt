/*
 * Exposes the resources and prompts an outbound MCP connection's cache currently marks visible as
 * a context source with a fixed id and priority.
 */
package com.seldaro.ai.mcp.outbound

import com.seldaro.ai.mcp.ContextPrompt
import com.seldaro.ai.mcp.ContextResource
import com.seldaro.ai.mcp.ContextSource

/**
 * A [ContextSource] backed by the [McpContextCache] of an outbound MCP connection.
 */
class RemoteMcpContextSource(private val cache: McpContextCache) : ContextSource {
    override val id: String = ID
    override val priority: Int = PRIORITY

    /**
     * Each call queries the cache again, so results follow its current state rather than a
     * construction-time snapshot.
     */
    override fun seedResources(): List<ContextResource> = cache.visibleResources()
    override fun seedPrompts(): List<ContextPrompt> = cache.visiblePrompts()

    companion object {
        const val ID = "mcp-remote-context"
        const val PRIORITY = 10
    }
}
