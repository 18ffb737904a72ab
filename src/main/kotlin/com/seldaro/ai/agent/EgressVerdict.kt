package com.seldaro.ai.agent

/**
 * Outcome of an egress check: allow, allow after confirmation, or deny.
 */
sealed class EgressVerdict {
    /** The egress is permitted; proceed. */
    data object Allow : EgressVerdict()

    /**
     * Allow-with-confirmation. [reason] describes what the user is asked to confirm.
     */
    data class Prompt(val reason: String) : EgressVerdict()

    /** The egress is blocked, with its [kind] and [reason]. */
    data class Deny(val kind: EgressDenialKind, val reason: String) : EgressVerdict()

    companion object {
        /**
         * Being a const val, this string is copied into callers at compile time, so changing it
         * requires recompiling them.
         */
        const val INDEX_CONTENT_DETECTED = "IndexContentDetected"
    }
}
