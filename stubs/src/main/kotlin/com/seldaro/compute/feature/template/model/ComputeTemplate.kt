// Stand-in for the maker's compute marketplace template models (com.seldaro:compute).
package com.seldaro.compute.feature.template.model

import kotlinx.serialization.Serializable

@Serializable
data class ComputeTemplate(
    val templateId: String,
    val kind: String,
    val payloadJson: String? = null,
    val publishedAt: String? = null,
    val updatedAt: String? = null,
    val name: String = "",
    val description: String = "",
    val isBuiltin: Boolean = false,
    val reviewStatus: String = "",
    val installCount: Long = 0,
)

data class ListMarketplaceComputeTemplatesRequest(val kind: String, val query: String? = null)

data class InstallComputeTemplateRequest(val templateId: String)
