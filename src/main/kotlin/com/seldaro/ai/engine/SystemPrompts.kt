/*
 * Builds a complete ChatML prompt for one of four modes: fix, explain, generate or autocomplete.
 * Each public builder first writes a mode-specific system instruction from the language name and
 * an optional framework, then passes it with the user's text to formatChatML. No state is kept
 * between calls, so the builders can be called in any order. A null framework only drops the
 * framework phrases and leaves the rest of the instruction unchanged.
 */
package com.seldaro.ai.engine

/**
 * Builds ChatML-formatted prompts for the fix, explain, generate and autocomplete use cases.
 *
 * All methods return the fully assembled prompt string.
 */
object SystemPrompts {

    // ========================================================================
    //  FIX MODE
    // ========================================================================

    fun fix(language: String, framework: String? = null, userContent: String): String {
        // The opening sentence always ends with the ". " appended after the optional clause; for
        // example, language "Kotlin" with framework "Ktor" yields "You are an expert Kotlin
        // programmer specializing in Ktor. ".
        val systemPrompt = buildString {
            append("You are an expert $language programmer")
            if (framework != null) append(" specializing in $framework")
            append(". ")
            append("The user will provide code that has a bug or error. ")
            append("Your task is to:\n")
            append("1. Identify the root cause of the problem.\n")
            append("2. Provide the corrected code.\n")
            append("3. Briefly explain what was wrong and why the fix works.\n\n")
            append("Output only the fixed code in a fenced code block, followed by a short explanation. ")
            append("Do not include unchanged surrounding code.")
        }
        // userContent goes into the user turn exactly as given, with nothing added to or removed
        // from it.
        return formatChatML(systemPrompt, userContent)
    }

    // ========================================================================
    //  EXPLAIN MODE
    // ========================================================================

    fun explain(language: String, framework: String? = null, userContent: String): String {
        val systemPrompt = buildString {
            append("You are an expert $language programmer")
            // Explain mode words the framework clause as "with deep knowledge of" rather than
            // "specializing in", so the framework is framed as background knowledge, not a
            // specialty.
            if (framework != null) append(" with deep knowledge of $framework")
            append(". ")
            append("The user will provide a code snippet. ")
            append("Your task is to explain what the code does in clear, concise language. ")
            append("Cover:\n")
            append("- The overall purpose of the code.\n")
            append("- Key logic and control flow.\n")
            append("- Any non-obvious behavior, side effects, or edge cases.\n\n")
            append("Use plain language. Assume the reader has basic programming knowledge but may be unfamiliar with this specific codebase.")
        }
        return formatChatML(systemPrompt, userContent)
    }

    // ========================================================================
    //  GENERATE MODE
    // ========================================================================

    fun generate(language: String, framework: String? = null, userContent: String): String {
        val systemPrompt = buildString {
            append("You are an expert $language programmer")
            if (framework != null) append(" specializing in $framework")
            append(". ")
            append("The user will describe functionality they need implemented. ")
            // The language name is interpolated three times in this instruction: in the role, in
            // the task and in the conventions bullet.
            append("Your task is to generate production-quality $language code that:\n")
            append("- Is idiomatic and follows $language conventions.\n")
            append("- Handles edge cases and errors gracefully.\n")
            append("- Includes concise KDoc/documentation comments for public APIs.\n")
            // The framework affects two places in generate mode, the role clause and this extra
            // bullet, so a null framework gives three bullets instead of four.
            if (framework != null) {
                append("- Uses $framework best practices and APIs.\n")
            }
            // The leading newline, together with the newline that ends the last bullet, leaves a
            // blank line between the list and the output instruction.
            append("\nOutput only the code in a fenced code block. ")
            append("No additional explanation unless the user asks for it.")
        }
        return formatChatML(systemPrompt, userContent)
    }

    // ========================================================================
    //  AUTOCOMPLETE MODE
    // ========================================================================

    fun autocomplete(language: String, framework: String? = null, userContent: String): String {
        val systemPrompt = buildString {
            // This mode casts the model as a completion engine rather than a programmer. Its last
            // rule has no trailing newline, so the system text runs straight into the closing
            // marker.
            append("You are an intelligent $language code completion engine")
            if (framework != null) append(" for $framework projects")
            append(". ")
            append("The user will provide code context around their cursor position. ")
            append("Your task is to predict the most likely code that should appear at the cursor. ")
            append("Rules:\n")
            append("- Output ONLY the completion text, nothing else.\n")
            append("- Do not repeat code that already exists before the cursor.\n")
            append("- Do not add explanations, comments about the completion, or markdown formatting.\n")
            append("- Match the existing code style (indentation, naming, spacing).\n")
            append("- Prefer concise, correct completions over verbose ones.")
        }
        return formatChatML(systemPrompt, userContent)
    }

    // ========================================================================
    //  Internal helper
    // ========================================================================

    private fun formatChatML(systemPrompt: String, userContent: String): String {
        // Wraps the system and user texts in separate ChatML turns, each closed by <|im_end|> and
        // a newline. The result ends with an opened assistant turn and no closing marker, so the
        // model's output continues as the assistant's reply.
        return buildString {
            append("<|im_start|>system\n")
            append("$systemPrompt<|im_end|>\n")
            append("<|im_start|>user\n")
            append("$userContent<|im_end|>\n")
            append("<|im_start|>assistant\n")
        }
    }
}
