/*
 * Immutable record of a file's id and paths, with a language that may be null.
 */
package com.seldaro.ai.db

data class SearchTextBasic(
    val id: Long,
    val relativePath: String,
    val fullPath: String,
    val language: String?,
)
