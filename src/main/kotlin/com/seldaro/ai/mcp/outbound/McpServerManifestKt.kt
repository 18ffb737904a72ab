/*
 * Defines a string constant made of the single NUL character, U+0000.
 */
package com.seldaro.ai.mcp.outbound

/**
 * Being private at top level, it is visible only within this file.
 */
private const val NUL = "\u0000"
