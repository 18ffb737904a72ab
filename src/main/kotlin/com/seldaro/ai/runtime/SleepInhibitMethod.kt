package com.seldaro.ai.runtime

/**
 * Closed set of sleep-inhibit methods, each with its wire string.
 */
enum class SleepInhibitMethod(val wire: String) {
    /**
     * Each wire string is fixed per constant and need not match the constant's name.
     */
    CAFFEINATE("caffeinate"),
    SYSTEMD_INHIBIT("systemd-inhibit"),
    SET_THREAD_EXECUTION_STATE("SetThreadExecutionState"),
    UNAVAILABLE("unavailable"),
}
