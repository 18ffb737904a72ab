package com.seldaro.ai.model

/**
 * Common fields shared by all code symbol entity types.
 */
interface SymbolEntity : Identifiable {
    val fileId: Long

    val name: String

    val kind: String

    /**
     * Positions are nullable; nothing here requires endLine to be at least lineNumber.
     */
    val lineNumber: Int?

    val signature: String?

    val endLine: Int?

    val parentSymbolId: Long?
}
