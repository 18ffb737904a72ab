/*
 * Pairs a language, which may be null, with a Long count.
 */
package com.seldaro.ai.db

data class LanguageCountsForDirectory(
    val language: String?,
    val count: Long,
)
