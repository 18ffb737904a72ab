/*
 * Caches nothing: each isEnabled call runs the supplier again.
 */
package com.seldaro.ai.agent

/**
 * The local kill switch for agent tool execution: [enabled] is read on every check, so flipping the
 * setting behind it applies to running agents without rebuilding them.
 */
class AgentExecutionSwitch(private val enabled: () -> Boolean) {
    fun isEnabled(): Boolean = enabled()
}
