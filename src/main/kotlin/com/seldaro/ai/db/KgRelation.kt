/*
 * Immutable record of a named relation from fromId to toId, with an optional payload.
 */
package com.seldaro.ai.db

data class KgRelation(
    val id: Long,
    val fromId: Long,
    val toId: Long,
    val relation: String,
    val payload: String?,
    val createdAt: Long,
)
