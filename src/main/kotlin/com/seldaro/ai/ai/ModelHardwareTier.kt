package com.seldaro.ai.ai

/**
 * How the catalog classifies a model for hardware fitness.
 */
enum class ModelHardwareTier {
    /**
     * Comfortably runs on CPU-only devices (most laptops, mid-range
     * smartphones).
     */
    CpuOnly,

    /**
     * Recommended for GPU-capable devices; still runs on CPU but
     * inference is slower.
     */
    GpuRecommended,

}
