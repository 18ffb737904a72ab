package com.seldaro.ai.db

/** Number of symbols stored for one language. */
data class SymbolCountsByLanguage(val language: String, val count: Long)
