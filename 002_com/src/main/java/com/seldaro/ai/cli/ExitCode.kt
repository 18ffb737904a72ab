package com.seldaro.ai.cli

/**
 * Process exit codes for one-shot commands. Distinct codes let an agent or a script act on the
 * failure without parsing text.
 */
public object ExitCode {
  /** Completed successfully. */
  public const val OK: Int = 0

  /** A generic command failure not covered below. */
  public const val FAILURE: Int = 1

  /** Verification failed. */
  public const val VERIFICATION_FAILED: Int = 2

  /** The agent reported an error. */
  public const val AGENT_ERROR: Int = 3

  /** Authentication is missing or invalid. */
  public const val NOT_AUTHENTICATED: Int = 4

  /** The command or flag is not supported. */
  public const val UNSUPPORTED: Int = 5

  /** Bad command-line usage. */
  public const val BAD_USAGE: Int = 64
}
