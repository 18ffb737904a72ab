package com.seldaro.ai.ai.routing

/** What the Conductor decided for one routed send: the task evidence, the approach, and the route taken. */
data class ConductorTrace(
    val evidence: TaskClass,
    val approach: Approach,
    val providerId: String,
    val modelId: String,
    val routeRationale: String,
    val routeConfidence: Float,
    /** Earlier turns that recall put into this send's prompt, and where they came from ("this chat", "all chats"). */
    val recalledTurns: Int = 0,
    val recallScope: String? = null,
)
