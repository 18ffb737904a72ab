package com.seldaro.ai.packs

import kotlinx.serialization.Serializable

/**
 * Decoding requires only name and pathTemplate; omitted fields fall back to these defaults, giving
 * a read-only GET tool.
 */
@Serializable
data class PackToolSpec(
    val name: String,
    val description: String = "",
    val method: String = "GET",
    val pathTemplate: String,
    val pathParams: List<PackParamSpec> = emptyList(),
    val queryParams: List<PackParamSpec> = emptyList(),
    val bodyParams: List<PackParamSpec> = emptyList(),
    // Scope required to call this tool, if any.
    val requiredScope: String? = null,
    // Read-only by default.
    val readOnly: Boolean = true,
)
