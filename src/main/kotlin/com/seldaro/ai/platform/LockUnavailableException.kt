package com.seldaro.ai.platform

import androidx.compose.runtime.internal.StabilityInferred
import java.io.IOException

/** Thrown when a lock cannot be obtained; carries the full [attempt] so the caller can
 * distinguish which of the four cases occurred. */
@StabilityInferred(parameters = 0)
class LockUnavailableException(val attempt: LockAttempt) : IOException(
    when (attempt) {
        is LockAttempt.Held -> buildString {
            // The when must cover every LockAttempt, so Acquired also gets a message.
            append("Lock ").append(attempt.path).append(" is held")
            // Without holder details, the message ends at "is held".
            attempt.holderJson?.let { append(" by ").append(it) }
        }
        is LockAttempt.NotShared -> "Lock ${attempt.path} is not shared across users: ${attempt.reason}"
        is LockAttempt.Failed -> "Lock ${attempt.path} failed: ${attempt.error.message}"
        is LockAttempt.Acquired -> "Lock acquired"
    },
)
