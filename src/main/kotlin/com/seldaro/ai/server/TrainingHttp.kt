package com.seldaro.ai.server

import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.TrainingException
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall

/**
 * HTTP helpers for the training routes: header names, request bounds, the client label, and error builders.
 */
internal object TrainingHttp {
    // ---- headers -----------------------------------------------------------------------------

    /** Client label header; see [clientOf]. */
    internal const val HEADER_CLIENT = "X-Seldaro-Client"
    internal const val HEADER_IDEMPOTENCY_KEY = "Idempotency-Key"
    internal const val HEADER_LAST_EVENT_ID = "Last-Event-ID"
    internal const val HEADER_CONTENT_SHA256 = "X-Content-Sha256"
    internal const val HEADER_DATASET_NAME = "X-Dataset-Name"
    internal const val HEADER_REFRESH = "X-Seldaro-Refresh"

    // ---- bounds ------------------------------------------------------------------------------

    /** Upper bound on a wait, in seconds. */
    internal const val MAX_WAIT_SECONDS: Long = 25
    internal const val MAX_EVENTS_PAGE: Int = 200
    internal const val MAX_JOBS_LIMIT: Int = 200

    internal const val MAX_METRIC_POINTS: Int = 2_000
    internal const val DEFAULT_METRIC_POINTS: Int = 500
    internal const val MAX_LOG_TAIL: Int = 5_000
    internal const val DEFAULT_LOG_TAIL: Int = 200

    /** Maximum `Idempotency-Key` length. */
    internal const val MAX_IDEMPOTENCY_KEY: Int = 128
    private const val MAX_CLIENT_LEN = 48
    /**
     * Char codes below 0x80 are exactly the ASCII range.
     */
    private const val ASCII_LIMIT = 0x80

    /**
     * Returns the trimmed [HEADER_CLIENT] label when it is non-empty, at most [MAX_CLIENT_LEN] characters, and made
     * only of ASCII letters, digits, `-`, `_` and `.`; otherwise [DEFAULT_CLIENT].
     */
    fun clientOf(call: ApplicationCall): String {
        // Trimming happens before the length check, so "  web-ui  " is accepted as "web-ui".
        val raw = call.request.headers[HEADER_CLIENT]?.trim()
        // A label that fails any check is replaced whole by DEFAULT_CLIENT, never truncated or
        // filtered. For example, a 49-character or whitespace-only header yields "api".
        return raw?.takeIf { it.isNotEmpty() && it.length <= MAX_CLIENT_LEN && it.all(TrainingHttp::isSafeIdChar) } ?: DEFAULT_CLIENT
    }

    private fun isSafeIdChar(c: Char): Boolean {
        // && binds tighter than ||, so the ASCII bound applies only to letters and digits.
        // isLetterOrDigit alone would also accept non-ASCII letters and digits.
        return c.isLetterOrDigit() && c.code < ASCII_LIMIT || c in "-_."
    }

    /** Client label used when the header is absent or invalid. */
    internal const val DEFAULT_CLIENT: String = "api"

    /** Sha-256 as 64 lowercase hex digits. */
    val SHA256_HEX: Regex = Regex("^[0-9a-f]{64}$")

    // ---- errors ------------------------------------------------------------------------------

    /** `400 invalid_request` for a request shape the API refuses. */
    fun invalid(message: String): TrainingException = TrainingException(
        code = INVALID_REQUEST,
        message = message,
        hint = "fix the request; see DESIGN §18.4 / docs/TRAINING.md for the route's shape",
        retryable = false,
        status = HttpStatusCode.BadRequest.value,
    )

    /** `503 training_unavailable` for a feature nothing on this host serves. */
    fun unavailable(what: String): TrainingException = TrainingException(
        code = "training_unavailable",
        message = "$what is not available on this host (nothing is wired to serve it)",
        hint = FailureCodes.remedy("training_unavailable"),
        retryable = false,
        status = HttpStatusCode.ServiceUnavailable.value,
    )

    /**
     * The HTTP status to send for a [TrainingException]: its own status if set, else the status its catalog code
     * declares in [FailureCodes], else `503` when retryable and `422` otherwise.
     */
    fun statusFor(e: TrainingException): HttpStatusCode {
        // This is computed eagerly but used only when neither the exception nor the catalog
        // supplies a status.
        val fallback = if (e.retryable) {
            HttpStatusCode.ServiceUnavailable
        } else {
            HttpStatusCode.UnprocessableEntity
        }
        // Precedence is the exception's own status, then the catalog entry, then the fallback. A
        // retryable exception with no status and an uncatalogued code gets 503.
        return HttpStatusCode.fromValue(e.status ?: FailureCodes.ALL[e.code]?.httpStatus ?: fallback.value)
    }

    internal const val INVALID_REQUEST = "invalid_request"

    internal const val INTERNAL_ERROR = "internal_error"
    internal const val EXAMPLE_NOT_FOUND = "example_not_found"
    internal const val UPLOAD_LENGTH_REQUIRED = "upload_length_required"
}
