/*
 * Read-only contract for a text match, implemented by TextSearchResult.
 */
package com.seldaro.ai.model

interface TextSearchResultEntity {
    val fullPath: String
    val relativePath: String
    val content: String
}
