package com.seldaro.ai.cli

private const val DEFAULT_LIST_LIMIT = 20

/** The `--limit` option as a request parameter, falling back to [DEFAULT_LIST_LIMIT] when absent. */
internal fun limitParam(invocation: CommandInvocation): String =
    (invocation.intOption("limit") ?: DEFAULT_LIST_LIMIT).toString()
