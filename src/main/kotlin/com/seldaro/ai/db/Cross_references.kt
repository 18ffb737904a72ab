/*
 * Row tying a symbol id to a referencing file id and line, with optional context text.
 */
package com.seldaro.ai.db

data class Cross_references (
    val id: Long,
    val symbolId: Long,
    val referencingFileId: Long,
    val lineNumber: Long,
    val context: String?
)
