/*
 * Has the same four fields as SearchTextWithDirectory; only language may be null.
 */
package com.seldaro.ai.db

data class SearchTextWithDirectoryAndLanguage(
    val id: Long,
    val relativePath: String,
    val fullPath: String,
    val language: String?
)
