package com.seldaro.ai.platform

/** [ServerControl] for platforms without embedded servers: nothing to stop or restart. */
class NoopServerControl : ServerControl {
    override val supportsRestart: Boolean = false
    override suspend fun stopAll() = Unit
    override suspend fun restartAll() = Unit
}
