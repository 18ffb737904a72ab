package com.seldaro.ai.training.inference

import kotlin.math.max

/**
 * Estimates the per-token KV-cache cost of a model from its parameter count or file size.
 */
object KvEstimate {
    private const val KIB: Long = 1024L

    /** Floor of the estimate. */
    const val MIN_BYTES_PER_TOKEN: Long = 32 * KIB

    /** Ceiling of the estimate. */
    const val MAX_BYTES_PER_TOKEN: Long = 1024 * KIB

    /** Parameters per byte of KV cache per token. */
    private const val PARAMS_PER_KV_BYTE: Long = 20_000L

    /**
     * Rough parameters per byte of model file. Used only when no positive parameter count is given.
     */
    private const val PARAMS_PER_FILE_BYTE: Long = 2L

    /**
     * Per-token KV cost for a model: derived from [paramCount] when it is positive, else from the
     * file size, clamped to [MIN_BYTES_PER_TOKEN]..[MAX_BYTES_PER_TOKEN].
     */
    fun bytesPerToken(paramCount: Long?, modelBytes: Long): Long {
        // A null, zero or negative count falls back to file size; a negative size counts as 0,
        // which clamps to the 32 KiB floor.
        val params = if (paramCount != null && paramCount > 0) {
            paramCount
        } else {
            max(0L, modelBytes) * PARAMS_PER_FILE_BYTE
        }
        // E.g. 7_000_000_000 params / 20_000 = 350_000 bytes; a 4_000_000_000-byte file gives 8e9
        // / 20_000 = 400_000.
        val derived = (params / PARAMS_PER_KV_BYTE).coerceIn(MIN_BYTES_PER_TOKEN, MAX_BYTES_PER_TOKEN)
        return derived
    }
}
