package com.seldaro.ai.mcp

import com.seldaro.ai.packs.PackToolHost
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

// JSON schema builders that describe the input parameters of each tool listed by the dispatcher.
class ToolDispatcherImpl : ToolDispatcher, PackToolHost {

    /**
     * Each helper adds entries to the builder it is given and returns that same builder through
     * apply, so it can be called inside a putJsonObject or putJsonArray block.
     */
    private fun editFileProperties(b: JsonObjectBuilder) = b.apply {
        putJsonObject("path") { put("type", "string"); put("description", "Absolute file path to edit") }
        putJsonObject("old_text") { put("type", "string"); put("description", "Exact text to find") }
        putJsonObject("new_text") { put("type", "string"); put("description", "Replacement text") }
        putJsonObject("rationale") {
            put("type", "string")
            put("description", "Optional reason for the edit, surfaced in the review panel")
        }
    }
    /**
     * These names must match the keys that editFileProperties puts, character for character.
     * rationale is left out, so callers may omit it.
     */
    private fun editFileRequired(b: JsonArrayBuilder) = b.apply { add("path"); add("old_text"); add("new_text") }

    private fun writeFileProperties(b: JsonObjectBuilder) = b.apply {
        putJsonObject("path") { put("type", "string"); put("description", "Absolute file path to write") }
        putJsonObject("content") { put("type", "string"); put("description", "Content to write") }
        putJsonObject("rationale") {
            put("type", "string")
            put("description", "Optional reason for the write, surfaced in the review panel")
        }
    }
    private fun writeFileRequired(b: JsonArrayBuilder) = b.apply { add("path"); add("content") }

    private fun transferProperties(b: JsonObjectBuilder) = b.apply {
        putJsonObject("model") {
            put("type", "string")
            put("description", "Originating model id (e.g. claude-sonnet-4-6)")
        }
        putJsonObject("summary") {
            put("type", "string")
            put("description", "Conversation summary the receiving client should seed its first turn with")
        }
        putJsonObject("from_client") {
            put("type", "string")
            put("description", "Originating client tag (default: 'unknown'). E.g. claude-desktop, cursor, vscode.")
        }
    }
    /**
     * from_client is not listed, so a call with only model and summary still satisfies the schema.
     */
    private fun transferRequired(b: JsonArrayBuilder) = b.apply { add("model"); add("summary") }

    private fun sessionProperties(b: JsonObjectBuilder) = b.apply {
        putJsonObject("id") {
            put("type", "string")
            put("description", "Handoff id (UUID) — the path segment from exampleapp://session/<id>")
        }
    }
    private fun sessionRequired(b: JsonArrayBuilder) = b.apply { add("id") }

    private fun searchProperties(b: JsonObjectBuilder) = b.apply {
        putJsonObject("query") {
            put("type", "string")
            put("description", "Search query (natural language, English)")
        }
        putJsonObject("max_results") {
            put("type", "integer")
            // The default of 8 and the cap of 20 are also only described here, not declared as
            // schema bounds.
            put("description", "Max result rows (default 8, hard cap 20)")
        }
    }
    private fun searchRequired(b: JsonArrayBuilder) = b.apply { add("query") }

    private fun fetchProperties(b: JsonObjectBuilder) = b.apply {
        putJsonObject("url") {
            put("type", "string")
            put("description", "Absolute http(s) URL")
        }
        putJsonObject("max_chars") {
            put("type", "integer")
            put("description", "Truncate cleaned text to N chars (default 50000)")
        }
    }
    private fun fetchRequired(b: JsonArrayBuilder) = b.apply { add("url") }

    private fun codeSearchProperties(b: JsonObjectBuilder) = b.apply {
        putJsonObject("query") {
            put("type", "string")
            put("description", "Natural-language or code query (e.g. 'where do we retry failed uploads')")
        }
        putJsonObject("directory") {
            put("type", "string")
            put("description", "Filter by directory name")
        }
        putJsonObject("limit") {
            put("type", "integer")
            put("description", "Max results (default: 10, hard cap: 50)")
        }
    }
    private fun codeSearchRequired(b: JsonArrayBuilder) = b.apply { add("query") }

    private fun groundProperties(b: JsonObjectBuilder) = b.apply {
        putJsonObject("query") {
            put("type", "string")
            put("description", "The task or question to ground, in natural language.")
        }
        putJsonObject("token_budget") {
            put("type", "integer")
            // The default and the 1000-16000 range exist only as description text. No minimum or
            // maximum keyword is emitted, so the schema does not stop out-of-range values.
            put("description", "Max tokens for the pack (default 8000, range 1000-16000).")
        }
        putJsonObject("include_diff") {
            put("type", "boolean")
            put("description", "Include the staged `git diff --cached` summary (default true).")
        }
        putJsonObject("directory") {
            put("type", "string")
            // Omitting directory widens the scope and skips the staged-diff section. Only this
            // description says so; the schema does not make the field conditional.
            put(
                "description",
                "Scope the pack to ONE indexed project, by name or by absolute path (a path inside the project works too). " +
                    "Omitted = every indexed project, and the staged-diff section is skipped because there is no single working tree. " +
                    "Pass your workspace root when you know it.",
            )
        }
    }
    private fun groundRequired(b: JsonArrayBuilder) = b.apply { add("query") }

    private fun recallProperties(b: JsonObjectBuilder) = b.apply {
        putJsonObject("query") {
            put("type", "string")
            put("description", "What earlier topic / detail to recall")
        }
        // This key is camelCase while the other keys are snake_case. Callers must send it spelled
        // exactly this way.
        putJsonObject("conversationId") {
            put("type", "string")
            put("description", "Scope to one conversation; omit to search across all chats")
        }
        putJsonObject("k") {
            put("type", "integer")
            // The default and the cap are both 6, so per this description a larger k returns no
            // more turns.
            put("description", "Max turns to recall (default 6, capped at 6)")
        }
    }
    private fun recallRequired(b: JsonArrayBuilder) = b.apply { add("query") }
}
