/*
 * Serializable request body with a dataset path and an optional format hint.
 */
package com.seldaro.ai.server

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class AddDatasetBody(
    val path: String,
    @SerialName("format_hint") val formatHint: String? = null,
)
