package com.seldaro.ai.runtime

import java.io.File

/**
 * Result type \u2014 a host must inspect the discriminator and not assume success.
 */
sealed interface FetchResult {
    /**
     * Ok reports the attempt count alongside the file and its digest.
     */
    data class Ok(
        val file: File,
        val sha256: String,
        val bytes: Long,
        val resumedFromBytes: Long,
        val attempts: Int,
        val cached: Boolean,
    ) : FetchResult

    /**
     * httpStatus and both digests default to null, so callers must null-check them.
     */
    data class Failed(
        val code: String,
        val message: String,
        val retryable: Boolean,
        val attempts: Int,
        val httpStatus: Int? = null,
        val expectedSha256: String? = null,
        val actualSha256: String? = null,
    ) : FetchResult
}
