/*
 * Serializable named parameter spec; only name must be supplied, type defaults to "string" and
 * required to false.
 */
package com.seldaro.ai.packs

import kotlinx.serialization.Serializable

@Serializable
data class PackParamSpec(
    val name: String,
    val type: String = "string",
    val required: Boolean = false,
    val description: String = ""
)
