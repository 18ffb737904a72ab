package com.seldaro.ai.cli

/**
 * Thrown for a CLI failure; carries the [error] to report, and uses its
 * message as the exception message.
 */
class CliFailure(val error: CliError) : Exception(error.message)
