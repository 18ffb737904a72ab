/*
 * Holds an id, relative and full path, and a nullable language.
 */
package com.seldaro.ai.db

data class SearchTextWithDirectory(val id: Long, val relativePath: String, val fullPath: String, val language: String?)
