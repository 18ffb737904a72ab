/*
 * Immutable row pairing a relation id and child file id with a parent name.
 */
package com.seldaro.ai.db

public data class UnresolvedTypeRelation(
    public val relationId: Long,
    public val childFileId: Long,
    public val parentName: String,
)
