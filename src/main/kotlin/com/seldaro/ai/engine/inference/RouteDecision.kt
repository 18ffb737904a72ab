package com.seldaro.ai.engine.inference

/**
 * Sealed, so a when expression over it must handle all four outcomes; only Refused carries an
 * error code.
 */
sealed interface RouteDecision {
    /** Model runs on the llama-server sidecar. */
    data class Sidecar(val reason: String = "") : RouteDecision

    /** Model runs in-process. */
    data class InProcess(val reason: String = "") : RouteDecision

    /** Model runs remotely at the logical endpoint [target]. */
    data class Remote(val target: String, val modelId: String = "") : RouteDecision

    /** The model cannot be routed. */
    data class Refused(val code: String, val message: String, val hint: String? = null) : RouteDecision
}
