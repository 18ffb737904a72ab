package com.seldaro.ai.cli

/** Outcome of the phase before readiness. */
public sealed interface PreReady {
    /** The phase completed. */
    public data object Completed : PreReady

    /** The phase was interrupted. */
    public data object Interrupted : PreReady

    /** The phase failed with [cause]. */
    public class Failed(public val cause: Throwable) : PreReady
}
