package com.seldaro.ai.ui.screens.contextinspector

import com.seldaro.ai.mcp.ContextEntry
import kotlin.math.ln
import kotlin.time.Clock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A curated list of code tool names offered in the query field's autocomplete. */
val contextToolOptions: List<String> = listOf(
    // Code retrieval
    "search_code", "search_symbols", "get_file",
    "get_chunk", "list_files", "get_project_overview", "get_imports", "get_context",
    "get_file_structure",
    // Code intelligence
    "search_definitions", "find_references", "get_call_graph",
    "analyze_dependencies", "analyze_inheritance",
    // Code quality / analysis
    "get_metrics", "find_dead_code", "find_complex_files",
    "analyze_impact", "get_dependency_graph", "get_all_metrics",
)

/**
 * Maps a tool name to well-formed JSON arguments for that tool, given a single free-text query.
 * Tools with no parameters get an empty object, and tools whose only parameter is optional
 * leave it out when [queryValue] is blank. Unknown tool names fall back to `{}`.
 */
fun buildToolArguments(toolName: String, queryValue: String): JsonObject = when (toolName) {
    // Tier 1 - Core Retrieval
    "search_code" -> buildJsonObject { put("query", queryValue) }
    "search_symbols" -> buildJsonObject { put("query", queryValue) }
    "get_file" -> buildJsonObject { put("path", queryValue) }
    "get_chunk" -> buildJsonObject { put("symbol", queryValue) }
    "list_files" -> buildJsonObject { if (queryValue.isNotBlank()) put("directory", queryValue) }
    "get_project_overview" -> buildJsonObject { }
    "get_imports" -> buildJsonObject { put("file", queryValue) }
    "get_context" -> buildJsonObject { put("symbol", queryValue) }
    "get_file_structure" -> buildJsonObject { put("path", queryValue) }
    // Tier 2 - Code Intelligence
    "search_definitions" -> buildJsonObject { put("name", queryValue) }
    "find_references" -> buildJsonObject { put("symbol", queryValue) }
    "get_call_graph" -> buildJsonObject { put("symbol", queryValue) }
    "analyze_dependencies" -> buildJsonObject { put("file", queryValue) }
    "analyze_inheritance" -> buildJsonObject { put("symbol", queryValue) }
    // Tier 3 - Code Quality / Analysis
    "get_metrics" -> buildJsonObject { if (queryValue.isNotBlank()) put("file", queryValue) }
    "find_dead_code" -> buildJsonObject { if (queryValue.isNotBlank()) put("directory", queryValue) }
    "find_complex_files" -> buildJsonObject { }
    "analyze_impact" -> buildJsonObject { put("symbol", queryValue) }
    "get_dependency_graph" -> buildJsonObject { if (queryValue.isNotBlank()) put("directory", queryValue) }
    "get_all_metrics" -> buildJsonObject { if (queryValue.isNotBlank()) put("directory", queryValue) }
    // Fallback: unknown tools run with no arguments.
    else -> buildJsonObject { }
}

// ── Entry helpers ──────────────────────────────────────────────────────────

/** Returns "Today", "Yesterday", "This week", or "Older" for [epochMs]. */
fun dayBucket(epochMs: Long): String {
    val now = Clock.System.now().toEpochMilliseconds()
    // Buckets are rolling 24-hour windows, not calendar days, so something from 23 hours ago is
    // "Today". Future timestamps give a negative difference and also land in "Today".
    val diffMs = now - epochMs
    val oneDay = 24 * 60 * 60 * 1000L
    return when {
        diffMs < oneDay -> "Today"
        diffMs < 2 * oneDay -> "Yesterday"
        diffMs < 7 * oneDay -> "This week"
        else -> "Older"
    }
}

/**
 * Score in [0, 1]: status contributes up to 0.6 and access count up to about 0.4.
 */
val ContextEntry.confidenceScore: Float
    get() {
        // Matching is case-sensitive. Any other status, including lowercase variants, gets 0.4,
        // ranking above SUPERSEDED.
        val statusWeight = when (status) {
            "ACTIVE" -> 0.6f
            "SUPERSEDED" -> 0.3f
            "ARCHIVED" -> 0.1f
            else -> 0.4f
        }
        // Negative counts count as zero so ln never sees an argument of zero or below.
        val access = accessCount.coerceAtLeast(0)
        // Normalize access_count asymptotically: log(1+n)/log(101) saturates near 1.0 at ~100 accesses.
        val accessWeight = if (access == 0) 0f else (ln(1.0 + access) / ln(101.0) * 0.4).toFloat()
        // Clamp is needed because accessWeight exceeds 0.4 once access passes 100. For example, an
        // ACTIVE entry with 9 accesses gets 0.6 + ln(10)/ln(101)*0.4 ≈ 0.6 + 0.2 = 0.8.
        return (statusWeight + accessWeight).coerceIn(0f, 1f)
    }
