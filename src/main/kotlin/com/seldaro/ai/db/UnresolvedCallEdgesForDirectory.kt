/*
 * Same three-field shape as UnresolvedCallEdge, but the key field is named id.
 */
package com.seldaro.ai.db

public data class UnresolvedCallEdgesForDirectory(
    public val id: Long,
    public val callerFileId: Long,
    public val calleeName: String,
)
