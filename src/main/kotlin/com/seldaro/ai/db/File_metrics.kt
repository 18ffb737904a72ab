/*
 * Records metrics tied to one file id: total lines split into code, comment and blank lines,
 * complexity figures, and function and class counts.
 */
package com.seldaro.ai.db

/**
 * Every field is a Long except avgFunctionLength, a Double that can hold a fractional value.
 */
data class File_metrics (

    public val id: Long,
    public val fileId: Long,
    public val totalLines: Long,
    public val codeLines: Long,
    public val commentLines: Long,
    public val blankLines: Long,
    public val cyclomaticComplexity: Long,
    public val maxFunctionComplexity: Long,
    public val functionCount: Long,
    public val classCount: Long,
    public val avgFunctionLength: Double,
)
