package com.seldaro.ai.agent

/** The outcome of firewalling one argument string. */
sealed class PathJailVerdict {
    /** The path sits inside the jail; proceed. */
    data object Allowed : PathJailVerdict()

    /**
     * The path escapes the jail, or cannot be resolved safely.
     *
     * @property reason Human-readable explanation.
     * @property pointer RFC 6901 pointer of the offending field within the arguments.
     */
    data class Refused(val reason: String, val pointer: String = "") : PathJailVerdict()
}
