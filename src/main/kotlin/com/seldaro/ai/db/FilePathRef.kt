/*
 * Pairs a file path with a relative path, both required non-null strings.
 */
package com.seldaro.ai.db

public data class FilePathRef(

    public val filePath: String,
    public val relativePath: String
)
