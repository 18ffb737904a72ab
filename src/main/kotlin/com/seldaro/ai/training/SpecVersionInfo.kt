/*
 * Serializable spec version and revision, with an optional schema hash.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SpecVersionInfo(
    val version: Int = 1,
    val revision: Int = 0,
    @SerialName("schema_sha256")
    val schemaSha256: String? = null,
)
