/*
 * One call record, in which the callee symbol id may be null.
 */
package com.seldaro.ai.db

data class GetCalleesForSymbol(
    val calleeName: String,
    val lineNumber: Long,
    val calleeSymbolId: Long?,
    val callerFile: String
)
