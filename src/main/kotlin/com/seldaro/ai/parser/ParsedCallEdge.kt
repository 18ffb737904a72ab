/*
 * Records one call by callee name and line, from a caller identified by a symbol index.
 */
package com.seldaro.ai.parser

data class ParsedCallEdge(
    val callerSymbolIndex: Int,
    val calleeName: String,
    val lineNumber: Int,
)
