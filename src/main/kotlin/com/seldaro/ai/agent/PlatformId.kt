package com.seldaro.ai.agent

/** The platform a tool is available on. */
enum class PlatformId { DESKTOP }

/** The platform this build runs on. */
fun currentPlatformId(): PlatformId = PlatformId.DESKTOP
