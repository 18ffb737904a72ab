package com.seldaro.ai.mcp

import kotlinx.serialization.Serializable

/** Serializable snapshot of context entries, knowledge entities and relations for a session. */
@Serializable
data class ContextStoreSnapshot(
    val version: Int = 1,
    val entries: List<ContextEntry>,
    val entities: List<KnowledgeEntity>,
    val relations: List<KnowledgeRelation>,
    val sessionId: String,
    val savedAt: Long
)
