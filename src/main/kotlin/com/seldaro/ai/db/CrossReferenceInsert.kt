/*
 * Value holder for a symbol id, a line number and optional context text, with no row id or
 * referencing file id.
 */
package com.seldaro.ai.db

data class CrossReferenceInsert (
    val symbolId: Long,
    val lineNumber: Long,
    val context: String?
)
