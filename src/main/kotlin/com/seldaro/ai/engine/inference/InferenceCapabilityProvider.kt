package com.seldaro.ai.engine.inference

/**
 * Reports the engine's inference capabilities.
 */
interface InferenceCapabilityProvider {
    /**
     * Either field of the report may be null when that implementation is absent.
     */
    suspend fun inferenceReport(): InferenceCapability
}
