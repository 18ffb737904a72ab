/*
 * One caller with its paths and call line, where its own line and signature may be null.
 */
package com.seldaro.ai.db

data class GetCallersForSymbolName(
    val callerName: String,
    val callerKind: String,
    val callerLine: Long?,
    val callerSignature: String?,
    val relativePath: String,
    val fullPath: String,
    val callLine: Long
)
