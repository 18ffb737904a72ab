/*
 * Immutable call edge from caller symbol and file to a callee name; calleeSymbolId may be null.
 */
package com.seldaro.ai.db

data class Call_edges(
    val id: Long,
    val callerSymbolId: Long,
    val callerFileId: Long,
    val calleeName: String,
    val calleeSymbolId: Long?,
    val lineNumber: Long,
)
