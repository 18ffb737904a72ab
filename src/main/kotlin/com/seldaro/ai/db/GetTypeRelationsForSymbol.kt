/*
 * Carries a parent-child type relation with paths; only parentSymbolId is nullable.
 */
package com.seldaro.ai.db

data class GetTypeRelationsForSymbol(
    val parentName: String,
    val kind: String,
    val parentSymbolId: Long?,
    val childName: String,
    val childKind: String,
    val relativePath: String,
    val fullPath: String
)
