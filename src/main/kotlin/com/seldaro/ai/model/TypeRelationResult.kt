/*
 * Immutable record pairing a parent name and relation kind with optional child and path fields.
 */
package com.seldaro.ai.model

data class TypeRelationResult(
    val parentName: String,
    val relationKind: String,
    val childName: String?,
    val childKind: String?,
    val filePath: String?,
    val relativePath: String?
)
