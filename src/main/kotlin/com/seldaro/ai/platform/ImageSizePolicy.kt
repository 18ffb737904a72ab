package com.seldaro.ai.platform

/**
 * Image size policy: a long-edge cap, a re-encode quality, and a byte ceiling on the
 * base64-encoded payload.
 */
object ImageSizePolicy {
    /** Long-edge cap in pixels. */
    const val MAX_EDGE_PX = 1568

    /** JPEG quality passed to the re-encode (0.0..1.0). */
    const val JPEG_QUALITY = 0.82f

    /** The byte ceiling the base64-encoded image must fit: 4 MB. */
    const val MAX_ENCODED_BYTES = 4L * 1024 * 1024

    /**
     * Scales `width×height` so the LONG edge is ≤ [maxEdge] (default [MAX_EDGE_PX]), preserving
     * aspect ratio — never upscales (a small image passes through unchanged), and each scaled edge
     * is at least 1. Non-positive sizes are returned unchanged.
     */
    fun fitWithin(width: Int, height: Int, maxEdge: Int = MAX_EDGE_PX): Pair<Int, Int> {
        if (width <= 0 || height <= 0) return width to height
        val longEdge = maxOf(width, height)
        if (longEdge <= maxEdge) return width to height
        // Example: 3136×1000 with maxEdge 1568 gives scale 0.5 and a result of 1568×500.
        val scale = maxEdge.toDouble() / longEdge
        // toInt truncates, so a very thin image can round an edge to 0. coerceAtLeast(1) lifts it
        // to 1, so 20000×3 ends up 1568×1.
        return (width * scale).toInt().coerceAtLeast(1) to (height * scale).toInt().coerceAtLeast(1)
    }

    /** Size of [rawBytes] bytes once base64-encoded (padded): `ceil(n / 3) * 4`. */
    fun encodedSizeOf(rawBytes: Long): Long = (rawBytes + 2) / 3 * 4

    /** True when the base64-encoded size of [rawBytes] bytes fits [MAX_ENCODED_BYTES]. */
    fun fitsProviderCeiling(rawBytes: Long): Boolean = encodedSizeOf(rawBytes) <= MAX_ENCODED_BYTES
}
