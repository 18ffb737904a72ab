/*
 * One named, kind-tagged element of a file; line positions and signature may be null.
 */
package com.seldaro.ai.model

data class FileStructureEntry(
    val name: String,
    val kind: String,
    val lineNumber: Int?,
    val endLine: Int?,
    val signature: String?
)
