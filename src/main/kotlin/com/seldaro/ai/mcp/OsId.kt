package com.seldaro.ai.mcp

/** Coarse OS identity. */
enum class OsId { MACOS, WINDOWS, LINUX, OTHER }
