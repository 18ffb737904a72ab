/*
 * Matches KgRelation field for field, with the same names, types and order.
 */
package com.seldaro.ai.db

data class Kg_relations(
    val id: Long,
    val fromId: Long,
    val toId: Long,
    val relation: String,
    val payload: String?,
    val createdAt: Long,
)
