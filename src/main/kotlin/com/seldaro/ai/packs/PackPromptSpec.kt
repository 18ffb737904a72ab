/*
 * Serializable named prompt spec; only name must be supplied, while description and template have
 * defaults.
 */
package com.seldaro.ai.packs

import kotlinx.serialization.Serializable

@Serializable
data class PackPromptSpec(
    val name: String,
    val description: String = "",
    val template: String = ""
)
