package com.seldaro.ai.engine.registry

// ---------------------------------------------------------------------------
// LineageMirror — mirrors local model records to a backend.
// ---------------------------------------------------------------------------

interface LineageMirror {
    suspend fun upsert(record: LocalModelRecord)
    /**
     * Identified by id alone, unlike upsert, which takes a whole record.
     */
    suspend fun markMissing(id: String)
    suspend fun all(): List<LocalModelRecord>
}
