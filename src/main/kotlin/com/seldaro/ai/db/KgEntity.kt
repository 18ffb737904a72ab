/*
 * Immutable entity record; origin defaults to "local", and remoteId and syncedAt default to null.
 */
package com.seldaro.ai.db

data class KgEntity(
    val id: Long,
    val kind: String,
    val name: String,
    val summary: String?,
    val payload: String?,
    val createdAt: Long,
    val updatedAt: Long,
    val origin: String = "local",
    val remoteId: String? = null,
    val syncedAt: Long? = null,
)
