package com.seldaro.ai.db

data class ChunkEmbeddingRecord(val chunkId: Long, val model: String, val dims: Long, val vector: ByteArray, val startLine: Long, val endLine: Long, val chunkName: String?, val snippet: String, val fullPath: String, val relativePath: String, val language: String?) {
    /**
     * Two [ChunkEmbeddingRecord]s describe the same stored embedding iff they
     * refer to the same [chunkId]. A vector BLOB doesn't fit Kotlin's default
     * data-class equals/hashCode (it would compare by reference), so this is
     * the one place those members are defined.
     */
    override fun equals(other: Any?): Boolean {
        return other is ChunkEmbeddingRecord && other.chunkId == chunkId
    }

    override fun hashCode(): Int {
        // Hashing only chunkId keeps hashCode consistent with equals, so records with one chunkId
        // but different vectors or snippets collapse into a single set entry.
        return chunkId.hashCode()
    }
}
