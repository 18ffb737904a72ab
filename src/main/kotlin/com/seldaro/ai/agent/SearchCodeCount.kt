package com.seldaro.ai.agent

// No count is available here, so the result is always null.
internal suspend fun searchCodeCount(): Long? = null
