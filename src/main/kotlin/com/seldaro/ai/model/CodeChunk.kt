/*
 * Holds a span of one file's text with its line range, optionally linked to a symbol and a parent
 * chunk.
 */
package com.seldaro.ai.model

data class CodeChunk(
    override val id: Long = 0,
    val fileId: Long,
    val symbolId: Long? = null,
    val kind: String,
    val name: String? = null,
    val startLine: Int,
    val endLine: Int,
    val content: String,
    val parentChunkId: Long? = null,
) : Identifiable
