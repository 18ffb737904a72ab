package com.seldaro.ai.agent

/** The surface a tool call arrives through; tools and policies are scoped per surface. */
enum class ToolSurfaceId { IN_APP, TASK, LOCAL_API, HEADLESS, CLI, MCP_HTTP, MCP_STDIO, MOBILE_DEEPLINK }
