/*
 * Serializable response holding a status string and a list of feature catalog flags.
 */
package com.seldaro.ai.auth

import kotlinx.serialization.Serializable

@Serializable
data class FeatureCatalogListPayload(
    val status: String = "",
    val payload: List<FeatureCatalogFlag> = emptyList(),
)
