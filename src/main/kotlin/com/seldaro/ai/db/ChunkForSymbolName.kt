/*
 * Holds one chunk's columns plus its file's path; symbolId, name and parentChunkId may be null.
 */
package com.seldaro.ai.db

data class ChunkForSymbolName(val id: Long, val fileId: Long, val symbolId: Long?, val kind: String, val name: String?, val startLine: Long, val endLine: Long, val content: String, val parentChunkId: Long?, val filePath: String)
