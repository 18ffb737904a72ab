/*
 * Holds an id, relative path, full path and nullable language, like its directory variants.
 */
package com.seldaro.ai.db

data class SearchTextWithLanguage(val id: Long, val relativePath: String, val fullPath: String, val language: String?)
