/*
 * Immutable row: child symbol id, parent name, optional parent symbol id, kind.
 */
package com.seldaro.ai.db

public data class Type_relations(
    public val id: Long,
    public val childSymbolId: Long,
    public val parentName: String,
    public val parentSymbolId: Long?,
    public val kind: String,
)
