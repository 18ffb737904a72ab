/*
 * Import entry tied to a fileId; importedPath and kind may be null.
 */
package com.seldaro.ai.db

data class Imports(
    val id: Long,
    val fileId: Long,
    val importedName: String,
    val importedPath: String?,
    val kind: String?
)
