package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request to import a model from [path]. */
@Serializable
data class ModelImportRequest(
    val path: String,
    val mode: ImportMode = ImportMode.COPY,
    val name: String? = null,
    val task: String? = null,
    @SerialName("accept_license") val acceptLicense: Boolean = false,
    val convert: List<String>? = null,
)
