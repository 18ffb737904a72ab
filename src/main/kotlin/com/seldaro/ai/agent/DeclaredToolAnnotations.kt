package com.seldaro.ai.agent

/**
 * A declared tool's MCP annotation hints.
 *
 * Every flag is nullable so "the tool did not say" (null) stays distinct from "the tool denied it".
 */
data class DeclaredToolAnnotations(
    val readOnlyHint: Boolean? = null,
    val destructiveHint: Boolean? = null,
    val idempotentHint: Boolean? = null,
    val openWorldHint: Boolean? = null,
)
