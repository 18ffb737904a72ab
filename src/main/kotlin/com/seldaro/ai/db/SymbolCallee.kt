/*
 * Pairs a called symbol's name with its kind, both non-null strings.
 */
package com.seldaro.ai.db

data class SymbolCallee(val name: String, val kind: String)
