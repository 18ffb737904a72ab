/*
 * Gathers a symbol's definition, callers, callees and tests; the definition chunk and its path may
 * be null.
 */
package com.seldaro.ai.db

import com.seldaro.ai.model.CodeChunk

data class SymbolContext(
    val definitionChunk: CodeChunk?,
    val definitionFilePath: String?,
    val callers: List<SymbolReference>,
    val callees: List<SymbolCallee>,
    val tests: List<FilePathRef>
)
