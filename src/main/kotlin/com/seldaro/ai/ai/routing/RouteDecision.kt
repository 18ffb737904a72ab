package com.seldaro.ai.ai.routing

/** What the auto-router picked for a request. */
data class RouteDecision(
    /** Provider id (e.g. "claude", "openai", "ollama"). */
    val providerId: String,
    /** Model id (empty when routing is off or no provider is healthy). */
    val modelId: String,
    /** Single-line, human-friendly explanation. */
    val rationale: String,
    /** Confidence in [0,1]. */
    val confidence: Float
)
