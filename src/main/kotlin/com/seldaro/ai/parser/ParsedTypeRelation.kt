package com.seldaro.ai.parser

// A supertype edge from a declaration in one file to a named parent type.
data class ParsedTypeRelation(
    val childSymbolIndex: Int,
    val parentName: String,
    val kind: String,
)
