package com.seldaro.ai.indexer

private const val TAG = "GitAnalyzer"

/**
 * Characters that must never appear in a `git` argument: shell
 * metacharacters, line breaks and the NUL character.
 */
private val GIT_ARG_FORBIDDEN_CHARS = setOf(';', '|', '&', '$', '(', ')', '`', '>', '<', '!', '\n', '\r', '\u0000')
