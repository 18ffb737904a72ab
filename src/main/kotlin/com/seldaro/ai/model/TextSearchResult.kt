/*
 * Holds one text match: the file's full and relative paths plus matched content.
 */
package com.seldaro.ai.model

data class TextSearchResult(
    override val fullPath: String,
    override val relativePath: String,
    override val content: String
) : TextSearchResultEntity
