package com.seldaro.ai.engine.registry

import com.seldaro.ai.ai.ModelTask

/** A request to import a local model into the registry. */
data class ImportRequest(
    val path: String,
    val mode: ImportMode,
    /** Optional display name. */
    val name: String? = null,
    /** Optional task; null when not given. */
    val task: ModelTask? = null,
    val acceptLicense: Boolean = false,
    val baseModelId: String? = null,
    val convertTo: List<String>? = null,
)
