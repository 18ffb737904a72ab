/*
 * Holds a file's full path with its size and modification date, either of which may be null.
 */
package com.seldaro.ai.db

data class ExistingFileMeta (

    public val fullPath: String,
    public val sizeBytes: Long?,
    public val modifiedDate: Long?
)
