package com.seldaro.ai.parser

// A declaration found in a file. lineNumber is 1-based.
data class ParsedSymbol(
    val name: String,
    val kind: String,
    val lineNumber: Int,
    val endLine: Int? = null,
    val signature: String? = null,
    val parentIndex: Int? = null,
)
