/*
 * Describes a chunk by id, kind, optional name, start and end lines, and a content preview.
 */
package com.seldaro.ai.db

data class ListChunks(
    val id: Long,
    val kind: String,
    val name: String?,
    val startLine: Long,
    val endLine: Long,
    val contentPreview: String,
)
