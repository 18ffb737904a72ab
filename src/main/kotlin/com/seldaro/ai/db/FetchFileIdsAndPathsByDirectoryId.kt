/*
 * Pairs a numeric id with a full path string, and equality compares both fields.
 */
package com.seldaro.ai.db

data class FetchFileIdsAndPathsByDirectoryId(
    val id: Long,
    val fullPath: String
)
