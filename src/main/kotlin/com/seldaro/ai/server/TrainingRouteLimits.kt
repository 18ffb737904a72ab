package com.seldaro.ai.server

/**
 * Training-route limits: the upload cap, the cap for JSON request bodies,
 * the SSE keep-alive and retry hints, and the capabilities refresh interval.
 */
data class TrainingRouteLimits(
    val uploadCapBytes: Long = DEFAULT_UPLOAD_CAP_BYTES,
    val jsonBodyCapBytes: Long = DEFAULT_JSON_BODY_CAP_BYTES,
    val keepAliveMillis: Long = DEFAULT_KEEP_ALIVE_MILLIS,
    val sseRetryMillis: Long = DEFAULT_SSE_RETRY_MILLIS,
    val capabilitiesRefreshIntervalMillis: Long = DEFAULT_REFRESH_INTERVAL_MILLIS
) {
    companion object {
        /**
         * The L suffix keeps the product in Long: 4 * 1024 * 1024 * 1024 = 4,294,967,296 bytes (4
         * GiB), which is past Int range.
         */
        const val DEFAULT_UPLOAD_CAP_BYTES = 4L * 1024 * 1024 * 1024
        /**
         * 8 * 1024 * 1024 = 8,388,608 bytes (8 MiB).
         */
        const val DEFAULT_JSON_BODY_CAP_BYTES = 8L * 1024 * 1024
        const val DEFAULT_KEEP_ALIVE_MILLIS = 15_000L
        const val DEFAULT_SSE_RETRY_MILLIS = 3_000L
        const val DEFAULT_REFRESH_INTERVAL_MILLIS = 60_000L
    }
}
