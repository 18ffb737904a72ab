package com.seldaro.ai.agent

/** Whether the call mutates, and so must also vouch for the space it writes into. */
enum class PathJailMode { Read, Write }
