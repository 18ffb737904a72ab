package com.seldaro.ai.ai

/**
 * Rough classification of a piece of text.
 */
enum class TextKind { CODE, PROSE, MIXED }
