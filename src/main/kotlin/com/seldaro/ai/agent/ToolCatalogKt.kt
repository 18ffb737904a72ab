@file:JvmName("ToolCatalogKt")

package com.seldaro.ai.agent

/**
 * Whether this tool answers to [query], matching the canonical name or any alias.
 */
internal fun CanonicalTool.answersTo(query: String): Boolean =
    name == query || aliases.contains(query)
