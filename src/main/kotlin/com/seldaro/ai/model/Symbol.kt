package com.seldaro.ai.model

/**
 * Represents a code symbol extracted from a source file (class, function, property, etc.)
 */
data class Symbol(
    override val id: Long = 0,
    override val fileId: Long,
    override val name: String,
    override val kind: String,
    override val lineNumber: Int? = null,
    override val signature: String? = null,
    override val endLine: Int? = null,
    override val parentSymbolId: Long? = null
) : SymbolEntity
