// Stand-in for the maker's compute marketplace template models (com.seldaro:compute).
package com.seldaro.compute.feature.template.model

data class ComputeTemplate(
    val templateId: String,
    val kind: String,
    val payloadJson: String? = null,
    val publishedAt: String? = null,
    val updatedAt: String? = null,
)

data class ListMarketplaceComputeTemplatesRequest(val kind: String, val query: String? = null)

data class InstallComputeTemplateRequest(val templateId: String)
