package com.seldaro.ai.server

import com.seldaro.ai.agent.AgentLoop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import java.util.concurrent.atomic.AtomicBoolean

/** One agent run. */
internal class AgentRun(
    val id: String,
    val loop: AgentLoop,
    val events: MutableSharedFlow<AgentEvent>,
    val scope: CoroutineScope,
    val startedAtMs: Long,
    val prompt: String = "",
    val model: String = "",
    val providerId: String = "",
    /** Who started this run. */
    val source: String = "api",
    /** Owning agent, if any. */
    val agentId: String? = null,
    /** The agent's version at run time. */
    val agentVersion: String? = null,
) {
    /**
     * The whole list is swapped, never mutated, so volatile publication lets other threads read
     * the current jobs without locking.
     */
    @Volatile var bridges: List<Job> = emptyList()
    /** Guard for persisting the terminal run state only once. */
    val persistedTerminal = AtomicBoolean(false)
}
