// Stand-in for the maker's SDK team knowledge entity (com.seldaro:core), as the server sends it.
package com.seldaro.core.feature.knowledge.model

import kotlinx.serialization.Serializable

@Serializable
data class KnowledgeEntity(
    val id: String = "",
    val kind: String = "",
    val name: String = "",
    val summary: String? = null,
    val payload: String? = null,
    val authorUserId: String = "",
    val createdAt: String = "",
    val updatedAt: String = "",
    val isDeleted: Int = 0,
)
