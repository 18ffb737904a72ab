package com.seldaro.ai.mcp

/** The MCP transports. */
enum class McpTransport { STDIO, HTTP }
