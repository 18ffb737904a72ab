/*
 * Holds a chunk's file, line span and text, plus optional symbol and parent links.
 */
package com.seldaro.ai.db

data class Chunks(val id: Long, val fileId: Long, val symbolId: Long?, val kind: String, val name: String?, val startLine: Long, val endLine: Long, val content: String, val parentChunkId: Long?)
