/*
 * One caller with its kind, file paths and call line.
 */
package com.seldaro.ai.db

data class GetCallersForSymbolId(
    val callerName: String,
    val callerKind: String,
    val relativePath: String,
    val fullPath: String,
    val callLine: Long
)
