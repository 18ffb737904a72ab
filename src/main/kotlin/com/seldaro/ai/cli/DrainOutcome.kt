/*
 * Distinguishes a completed flush from timeouts in the handler or flush stage.
 */
package com.seldaro.ai.cli

enum class DrainOutcome {
    FLUSHED,

    HANDLER_TIMED_OUT,

    FLUSH_TIMED_OUT,
}
