package com.seldaro.ai.agent

/**
 * Origin tag carried by a [Principal].
 */
enum class PrincipalOrigin {
    /** Default sentinel when no caller identity was resolved. */
    ANONYMOUS,

    /** Local desktop user. */
    LOCAL_DESKTOP,

    /** Caller resolved from credentials. */
    CREDENTIALED,
}
