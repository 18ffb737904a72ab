package com.seldaro.ai.cli

/**
 * The field names a list result carries — its collection key, row keys,
 * and echo flags.
 */
public data class ListShape(
    public val rowsKey: String,
    public val rowKeys: List<String>,
    public val echoesQuery: Boolean,
    public val carriesSearchMode: Boolean = false,
    public val exceptWithFlag: String? = null,
)
