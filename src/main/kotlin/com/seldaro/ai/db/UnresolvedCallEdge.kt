/*
 * Immutable row pairing an edge id and caller file id with a callee name.
 */
package com.seldaro.ai.db

public data class UnresolvedCallEdge(
    public val edgeId: Long,
    public val callerFileId: Long,
    public val calleeName: String,
)
