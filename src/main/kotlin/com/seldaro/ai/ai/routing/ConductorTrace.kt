package com.seldaro.ai.ai.routing

/** What the Conductor decided for one routed send: the task evidence, the approach, and the route taken. */
data class ConductorTrace(
    val evidence: TaskClass,
    val approach: Approach,
    val providerId: String,
    val modelId: String,
    val routeRationale: String,
    val routeConfidence: Float,
)
