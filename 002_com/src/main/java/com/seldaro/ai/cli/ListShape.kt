package com.seldaro.ai.cli

/**
 * Declarative description of one CLI list result: which JSON key holds the rows and the fields
 * of each row.
 */
data class ListShape(

    val rowsKey: String,

    val rowKeys: List<String>,
    val echoesQuery: Boolean,
    val carriesSearchMode: Boolean = false
)
