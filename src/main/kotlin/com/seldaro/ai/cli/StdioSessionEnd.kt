package com.seldaro.ai.cli

/**
 * Why a `--stdio` session ended.
 */
enum class StdioSessionEnd(val reason: String) {
    /** The host closed our stdin. */
    CLIENT_CLOSED_STDIN("the client closed our stdin"),

    /** The process was asked to stop. */
    PROCESS_SIGNAL("the process was asked to stop"),
}
