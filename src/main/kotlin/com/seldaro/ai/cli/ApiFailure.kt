package com.seldaro.ai.cli

/**
 * A failure carrying the [CliError] that describes it.
 */
internal class ApiFailure(val error: CliError) : Exception(error.message)
