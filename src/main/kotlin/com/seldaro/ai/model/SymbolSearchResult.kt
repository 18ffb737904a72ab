/*
 * Holds one symbol match as an immutable value; line number, end line and signature default to
 * null when not supplied.
 */
package com.seldaro.ai.model

data class SymbolSearchResult(
    override val name: String,
    override val kind: String,
    override val lineNumber: Int? = null,
    override val endLine: Int? = null,
    override val signature: String? = null,

    override val fullPath: String,
    override val relativePath: String
) : SymbolSearchResultEntity
