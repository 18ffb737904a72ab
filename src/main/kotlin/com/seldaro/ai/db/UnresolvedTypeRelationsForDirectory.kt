/*
 * Same shape as UnresolvedTypeRelation, but the key field is named id.
 */
package com.seldaro.ai.db

public data class UnresolvedTypeRelationsForDirectory(
    public val id: Long,
    public val childFileId: Long,
    public val parentName: String,
)
