/*
 * Pairs a start and end offset with the SyntaxToken covering that range.
 */
package com.seldaro.ai.util

data class HighlightSpan(val start: Int, val end: Int, val token: SyntaxToken)
