/*
 * Bundles path strings for tools and directories with tag and variant labels into one value.
 */
package com.seldaro.ai.runtime

/**
 * Three fields are nullable, so readers must handle their absence; data-class equality compares
 * all ten.
 */
data class LlamaPaths(
    val server: String,
    val quantize: String,
    val perplexity: String,
    val tokenize: String?,
    val binDir: String,
    val libDir: String,
    val srcDir: String?,
    val convertPython: String?,
    val tag: String,
    val variant: String,
)
