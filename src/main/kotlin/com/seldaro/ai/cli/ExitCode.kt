/*
 * Holds the fixed numeric exit statuses for the command-line process; zero means success.
 */
package com.seldaro.ai.cli

/**
 * Stable process exit codes.
 */
object ExitCode {
    const val OK = 0
    const val FAILURE = 1
    const val VERIFICATION_FAILED = 2
    const val AGENT_ERROR = 3
    const val NOT_AUTHENTICATED = 4
    const val UNSUPPORTED = 5
    const val INTERRUPTED = 6
    const val BAD_USAGE = 64
}
