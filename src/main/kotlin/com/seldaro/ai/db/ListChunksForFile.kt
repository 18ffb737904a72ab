/*
 * Holds the same fields as ListChunks, except it carries content in place of contentPreview.
 */
package com.seldaro.ai.db

data class ListChunksForFile(
    val id: Long,
    val kind: String,
    val name: String?,
    val startLine: Long,
    val endLine: Long,
    val content: String,
)
