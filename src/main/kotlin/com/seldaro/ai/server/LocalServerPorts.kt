package com.seldaro.ai.server

/**
 * Ports of the two local servers: the Local API (19280) and the MCP server (19281), each
 * overridable through `SELDARO_LOCAL_API_PORT` / `SELDARO_MCP_PORT`. The MCP port a running
 * server actually bound is recorded so credential answers name the port that serves.
 */
object LocalServerPorts {
    const val DEFAULT_LOCAL_API = 19280
    const val DEFAULT_MCP = 19281

    @Volatile
    private var boundMcpPort: Int? = null

    fun localApi(): Int = fromEnv("SELDARO_LOCAL_API_PORT") ?: DEFAULT_LOCAL_API

    fun mcp(): Int = fromEnv("SELDARO_MCP_PORT") ?: DEFAULT_MCP

    /** Records the port the MCP server bound; null once it stops. */
    fun recordBoundMcpPort(port: Int?) {
        boundMcpPort = port
    }

    /** The bound MCP port while one is recorded, else the configured one. */
    fun servedMcpPort(): Int = boundMcpPort ?: mcp()

    private fun fromEnv(name: String): Int? =
        System.getenv(name)?.trim()?.toIntOrNull()?.takeIf { it in 1..65535 }
}
