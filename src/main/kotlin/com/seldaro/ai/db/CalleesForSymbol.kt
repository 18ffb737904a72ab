/*
 * Immutable pair of a callee's name and kind, both non-null.
 */
package com.seldaro.ai.db

data class CalleesForSymbol(
    val name: String,
    val kind: String,
)
