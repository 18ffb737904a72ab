package com.seldaro.ai.agent

import kotlinx.serialization.Serializable

/**
 * One step in a sub-agent workflow. Steps reference each other by [id]
 * through [dependsOn].
 */
@Serializable
data class SubAgentStep(
    /** Identifies the step; other steps refer to it in [dependsOn]. */
    val id: String,
    /** Concrete task description the executor receives. */
    val task: String,
    /** Optional agent override; null when not set. */
    val agentId: String? = null,
    /** Step IDs this step depends on. */
    val dependsOn: List<String> = emptyList(),
    /** Whether output of the dependency steps is forwarded to this step. */
    val filesFromSteps: Boolean = true,
)
