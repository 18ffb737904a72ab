package com.seldaro.ai.viewmodel

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Guesses a dataset format from the first line of a JSONL document.
 * Returns `null` when that line is not a JSON object or no known key set matches.
 */
object DatasetFormatGuess {
    /**
     * The format matching the document's first JSONL line, or null. Skips to the first
     * non-blank line and dispatches on its keys.
     */
    fun fromFirstLine(head: String): String? {
        // Leading blank or whitespace-only lines are skipped. An empty or all-blank head returns
        // null.
        val first = head.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: return null
        // Malformed JSON, or a top-level array or scalar, yields null instead of throwing.
        val obj = runCatching { lenient.parseToJsonElement(first) }.getOrNull() as? JsonObject ?: return null
        // Only top-level keys count. Priority decides overlaps: {label, prompt, completion} gives
        // "unpaired_preference", not "prompt_completion".
        return fromKeys(obj.keys)
    }

    /** Picks a format by priority. */
    fun fromKeys(keys: Set<String>): String? =
        when {
            "messages" in keys -> "chat"
            "chosen" in keys && "rejected" in keys -> "preference"
            "label" in keys && "completion" in keys -> "unpaired_preference"
            "prompt" in keys && "completion" in keys -> "prompt_completion"
            "instruction" in keys && "output" in keys -> "alpaca"
            "text" in keys -> "text"
            else -> null
        }

    private val lenient = Json { ignoreUnknownKeys = true }
}
