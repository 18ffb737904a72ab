package com.seldaro.ai.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Fixed categorical colors for places where semantic colors don't fit:
 * provider identity colors, per-language, per-symbol-kind, etc.
 */
object AiPalette {

    /** Provider identity colors. Keyed by id substring; falls back to a neutral. */
    fun provider(id: String): Color = when {
        // Checks run top to bottom, ignoring case, and the first match wins. An id that names two
        // providers takes the color of the earlier one.
        id.contains("anthropic", true) || id.contains("claude", true) -> Color(0xFFE8622A)
        id.contains("openai", true) -> Color(0xFF10A37F)
        // Any id containing "google" lands here, not only Gemini ids.
        id.contains("gemini", true) || id.contains("google", true) -> Color(0xFF4285F4)
        id.contains("deepseek", true) -> Color(0xFF5C6BC0)
        id.contains("groq", true) -> Color(0xFFF57C00)
        id.contains("mistral", true) -> Color(0xFF26A69A)
        // "local" matches anywhere in the id, so an id like "my-local-model" gets this green.
        id.contains("ollama", true) || id.contains("local", true) -> Color(0xFF22C55E)
        else -> Color(0xFF94A3B8)
    }

    /** Code language tints, keyed by lowercase language name; falls back to a neutral grey. */
    fun language(name: String?): Color = when (name?.lowercase()) {
        "kotlin"     -> Color(0xFF9C27B0)
        "python"     -> Color(0xFF2196F3)
        "javascript" -> Color(0xFFFFC107)
        "typescript" -> Color(0xFF3F7FEB)
        "java"       -> Color(0xFFF44336)
        "swift"      -> Color(0xFFFF9800)
        "go"         -> Color(0xFF00BCD4)
        "rust"       -> Color(0xFF795548)
        "dart"       -> Color(0xFF009688)
        "ruby"       -> Color(0xFFEF5350)
        "cpp", "c"   -> Color(0xFF00ACC1)
        "shell"      -> Color(0xFF607D8B)
        "json"       -> Color(0xFF8BC34A)
        "yaml"       -> Color(0xFFFF7043)
        "sql"        -> Color(0xFF3F51B5)
        "html"       -> Color(0xFFE44D26)
        "css"        -> Color(0xFF264DE4)
        "markdown"   -> Color(0xFF78909C)
        else         -> Color(0xFF9E9E9E)
    }

    /** Symbol-kind colors: types read purple, interfaces blue, callables indigo,
     * structs orange, enums green, objects teal, constants and variables grey. */
    fun symbolKind(kind: String): Color = when (kind) {
        "class", "data_class", "sealed_class", "abstract_class" -> Color(0xFF9C27B0)
        "interface", "protocol", "trait"                        -> Color(0xFF2196F3)
        "function", "method", "fun", "def", "func"              -> Color(0xFF3F51B5)
        "struct", "record"                                      -> Color(0xFFFF9800)
        "enum"                                                  -> Color(0xFF4CAF50)
        "object"                                                -> Color(0xFF009688)
        "const", "val", "let", "var"                            -> Color(0xFF757575)
        else                                                    -> Color(0xFF9E9E9E)
    }

    /** Knowledge-graph item origin: `team` reads indigo, everything else reads green. */
    fun knowledgeOrigin(origin: String): Color = when (origin.lowercase()) {
        "team"    -> Color(0xFF6366F1)
        else      -> Color(0xFF22C55E)
    }

    /** Knowledge-graph item kind: rationale reads purple, concept reads sky blue,
     * annotation reads amber, pr reads teal. */
    fun knowledgeKind(kind: String): Color = when (kind.lowercase()) {
        "rationale" -> Color(0xFF9C27B0)
        "concept"   -> Color(0xFF38BDF8)
        "annotation" -> Color(0xFFF59E0B)
        "pr"        -> Color(0xFF14B8A6)
        else        -> Color(0xFF94A3B8)
    }

    /** Client avatar colors. Keyed by name substring; falls back to a neutral. */
    fun client(name: String): Color = when {
        // "claude" is tested before "code", so a name like "Claude Code" gets this color rather
        // than the editor blue.
        name.contains("claude", true) -> Color(0xFFD97757)
        name.contains("cursor", true) -> Color(0xFF6366F1)
        // Both are plain substring tests. Any name still unmatched that contains "vs" or "code",
        // in any case, gets this blue.
        name.contains("vs", true) || name.contains("code", true) -> Color(0xFF0EA5E9)
        name.contains("zed", true) -> Color(0xFF8B5CF6)
        name.contains("windsurf", true) -> Color(0xFF14B8A6)
        else -> Color(0xFF94A3B8)
    }
}
