package com.seldaro.ai.training.runtime

/**
 * Disk-budget sizes used by the pre-flight check that runs before any download, conversion, or
 * inference.
 */
internal object DiskBudget {

    /** The headroom margin a pre-flight is evaluated against. */
    internal const val HEADROOM: Double = 1.2

    /**
     * The leading 1024L makes the whole product Long, so multiples such as 16 * GIB
     * (17,179,869,184 bytes) stay exact instead of overflowing Int.
     */
    internal const val GIB: Long = 1024L * 1024 * 1024
    /**
     * Binary units: 80 * MIB is 83,886,080 bytes.
     */
    internal const val MIB: Long = 1024L * 1024

    /** Estimated runtime component sizes. */
    internal const val UV_BYTES: Long = 80 * MIB
    internal const val PYTHON_BYTES: Long = 120 * MIB
    internal const val TRAINER_BYTES: Long = 8 * MIB
    internal const val LLAMA_BYTES: Long = 700 * MIB
    internal const val LLAMA_SOURCE_BYTES: Long = 150 * MIB

    /**
     * The profile's on-disk runtime budget. `mlx` is 1 GiB, `hf-cu126` 8 GiB, `hf-rocm72` 16 GiB; any
     * unknown profile string falls back to 8 GiB.
     */
    internal fun profileBytes(profile: String): Long = when (profile) {
        "mlx" -> GIB
        "hf-cu126" -> 8 * GIB
        "hf-cu130" -> 8 * GIB
        "hf-rocm72" -> 16 * GIB
        "hf-cpu" -> GIB + GIB / 2
        "convert" -> GIB + GIB / 2
        else -> 8 * GIB
    }
}
