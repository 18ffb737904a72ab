/*
 * Same fields as KgEntity, but origin, remoteId and syncedAt have no defaults, so every value must
 * be passed.
 */
package com.seldaro.ai.db

data class Kg_entities(
    val id: Long,
    val kind: String,
    val name: String,
    val summary: String?,
    val payload: String?,
    val createdAt: Long,
    val updatedAt: Long,
    val origin: String,
    val remoteId: String?,
    val syncedAt: Long?,
)
