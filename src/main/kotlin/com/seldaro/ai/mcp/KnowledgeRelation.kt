/*
 * Serializable record of a typed relation between two entity strings, plus creation time.
 */
package com.seldaro.ai.mcp

import kotlinx.serialization.Serializable

@Serializable
data class KnowledgeRelation(
    val id: String,
    val fromEntity: String,
    val toEntity: String,
    val relationType: String,
    val createdAt: Long
)
