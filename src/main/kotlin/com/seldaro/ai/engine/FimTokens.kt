package com.seldaro.ai.engine

/**
 * FIM special tokens.
 */
data class FimTokens(val prefix: String, val suffix: String, val middle: String)
