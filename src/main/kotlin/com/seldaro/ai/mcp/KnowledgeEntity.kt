/*
 * Serializable record of a named, typed entity carrying text observations and two timestamps.
 */
package com.seldaro.ai.mcp

import kotlinx.serialization.Serializable

@Serializable
data class KnowledgeEntity(
    val id: String,
    val name: String,
    val type: String,
    val observations: List<String>,
    val createdAt: Long,
    val updatedAt: Long
)
