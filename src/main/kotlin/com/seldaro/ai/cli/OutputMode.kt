/*
 * Defines a two-value enum that separates unary output from streaming output.
 */
package com.seldaro.ai.cli

/**
 * A `when` over this enum is exhaustive with just these two branches.
 */
enum class OutputMode { UNARY, STREAMING }
