/*
 * Carries a size and a modification date for a file, each of them nullable.
 */
package com.seldaro.ai.db

data class FileStatMeta (
    public val sizeBytes: Long?,
    public val modifiedDate: Long?
)
