/*
 * Immutable row linking a child symbol to a parent name; only parentSymbolId may be null.
 */
package com.seldaro.ai.db

data class BrowseTypeRelations(
    val id: Long,
    val childSymbolId: Long,
    val parentName: String,
    val parentSymbolId: Long?,
    val kind: String,
    val childName: String,
    val relativePath: String,
)
