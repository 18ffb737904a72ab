/*
 * Records one child of a type with its location and relation kind; nullable fields have no
 * defaults, so callers must pass them.
 */
package com.seldaro.ai.model

data class TypeChildResult(
    val childName: String,
    val childKind: String,
    val lineNumber: Int?,
    val signature: String?,
    val filePath: String,
    val relativePath: String,
    val relationKind: String
)
