package com.seldaro.ai.agent

import com.seldaro.ai.platform.FileSystem
import kotlinx.coroutines.CoroutineScope

/**
 * Load `~/.seldaro/agents/` definitions without letting a broken/malformed personal agents
 * file take down the whole session. A failure is logged to stderr and returned in the result.
 */
suspend fun CoroutineScope.loadUserAgentsSafely(agentRegistry: AgentRegistry, fileSystem: FileSystem): Result<Unit> =
    runCatching {
        // With no user.home there is nowhere to look, so loading is skipped and the result is
        // still a success.
        val userAgentsDir = System.getProperty("user.home")?.let { "$it/.seldaro/agents" } ?: return@runCatching
        agentRegistry.loadUserAgents(userAgentsDir, fileSystem)
        // Forces the result to Result<Unit> whatever loadUserAgents returns.
        Unit
    }.onFailure { err -> System.err.println("[seldaro-ai-agent] User agents not loaded (continuing): ${err.message}") }
