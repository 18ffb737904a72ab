package com.seldaro.ai.training.inference

/**
 * Public inference error codes.
 */
object InferenceCodes {
    /**
     * These values are public codes; changing one changes what callers receive and match on.
     */
    const val MODEL_LOAD_FAILED = "model_load_failed"
    const val SIDECAR_CRASHED = "sidecar_crashed"
    const val SIDECAR_START_TIMEOUT = "sidecar_start_timeout"
    const val SIDECAR_REQUIRED = "sidecar_required"

    /**
     * A sidecar server rejected the request because the prompt overflows its
     * context window.
     */
    const val CONTEXT_LENGTH_EXCEEDED = "context_length_exceeded"

    /**
     * An inference request failed at the transport/protocol level (connection
     * dead, non-context 4xx/5xx, malformed response). Distinct from
     * [CONTEXT_LENGTH_EXCEEDED].
     */
    const val INFERENCE_REQUEST_FAILED = "inference_request_failed"
}
