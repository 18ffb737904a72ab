package com.seldaro.ai.agent

import kotlinx.serialization.Serializable

/**
 * Hook lifecycle event names. [blocksOnNonZero] tells whether a non-zero
 * exit of the hook command blocks the action.
 */
@Serializable
enum class HookEvent(val blocksOnNonZero: Boolean) {
    /** Fires before a tool body runs. Exit non-zero blocks the call. */
    PreToolUse(blocksOnNonZero = true),
    /** Fires after a tool body returns. Does not block. */
    PostToolUse(blocksOnNonZero = false),
    /** Fires when the user submits a message. Exit non-zero blocks the
     *  turn. */
    UserMessageSubmit(blocksOnNonZero = true),
    /** Fires on session start. Does not block. */
    SessionStart(blocksOnNonZero = false),
    /** Fires on session end. Does not block. */
    SessionEnd(blocksOnNonZero = false),
}
