/*
 * Read-only contract for a symbol match, so callers can accept any implementation.
 */
package com.seldaro.ai.model

interface SymbolSearchResultEntity {
    val name: String
    val kind: String
    val lineNumber: Int?
    val endLine: Int?
    val signature: String?

    val fullPath: String
    val relativePath: String
}
