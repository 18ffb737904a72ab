package com.seldaro.ai.mcp.outbound

import kotlinx.serialization.json.JsonObject

/** One live, initialized session to a remote server. */
interface McpClientSession {
    val serverId: String

    /** Discover remote tools. */
    suspend fun listTools(): List<RemoteToolSpec>

    suspend fun callTool(wireName: String, arguments: JsonObject): RemoteCallResult

    /** Optional primitives — by default empty lists or null. */
    suspend fun listResources(): List<RemoteResourceSpec> = emptyList()
    /**
     * A null from these defaults means the primitive isn't offered, which differs from an empty
     * result.
     */
    suspend fun readResource(uri: String): RemoteCallResult? = null
    suspend fun listPrompts(): List<RemotePromptSpec> = emptyList()
    suspend fun getPrompt(wireName: String, arguments: Map<String, String>): RemoteCallResult? = null

    suspend fun close()
}
