package com.seldaro.ai.engine

/** Result of terminating a process. */
enum class TerminateOutcome {
    /** The process was already gone — nothing to do. */
    ALREADY_GONE,
    /** SIGTERM alone took it down. */
    EXITED_ON_SIGTERM,
    /** SIGKILL had to be escalated to. */
    KILLED,
    /** Still alive after SIGKILL. */
    SURVIVED,
}
