/*
 * Closed set of routing outcomes; only Agent carries a value, its agentId.
 */
package com.seldaro.ai.ai.routing

sealed interface Approach {
    data object Direct : Approach
    data object Decompose : Approach
    data class Agent(val agentId: String) : Approach
}
