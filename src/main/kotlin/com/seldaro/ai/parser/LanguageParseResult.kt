/*
 * Holds everything one parse of a file yields; type relations and call edges default to empty
 * lists and metrics to null.
 */
package com.seldaro.ai.parser

data class LanguageParseResult(
    val symbols: List<ParsedSymbol>,
    val imports: List<ParsedImport>,
    val chunks: List<ParsedChunk>,
    val typeRelations: List<ParsedTypeRelation> = emptyList(),
    val callEdges: List<ParsedCallEdge> = emptyList(),
    val metrics: FileMetrics? = null,
)
