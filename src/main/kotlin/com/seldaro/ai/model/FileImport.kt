package com.seldaro.ai.model

/**
 * id defaults to 0 when none is given; importedPath and kind may be null.
 */
data class FileImport(
    override val id: Long = 0,
    val fileId: Long,
    val importedName: String,   // e.g. "UserRepository" or "react"
    val importedPath: String? = null,  // resolved path (if local file)
    val kind: String? = null
) : Identifiable
