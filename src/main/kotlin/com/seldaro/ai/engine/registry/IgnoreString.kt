package com.seldaro.ai.engine.registry

// No-op handler for string messages.
@Suppress("UNUSED_PARAMETER")
internal suspend fun ignoreString(value: String) {}
