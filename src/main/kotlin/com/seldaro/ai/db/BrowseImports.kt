/*
 * Immutable import row with its file's relative path; importedPath and kind may be null.
 */
package com.seldaro.ai.db

data class BrowseImports(
    val id: Long,
    val fileId: Long,
    val importedName: String,
    val importedPath: String?,
    val kind: String?,
    val relativePath: String,
)
