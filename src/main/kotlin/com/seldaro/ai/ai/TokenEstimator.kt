package com.seldaro.ai.ai

object TokenEstimator {
    private const val CLAUDE_CHARS_PER_TOKEN = 3.5
    private const val GPT_CHARS_PER_TOKEN = 4.0
    private const val GEMINI_CHARS_PER_TOKEN = 4.0
    private const val MISTRAL_CHARS_PER_TOKEN = 4.0
    private const val CODE_CHARS_PER_TOKEN = 3.0

    private val CODE_KEYWORDS = setOf(
        "function", "def", "class", "import", "fun", "val", "var", "let", "const",
        "if", "for", "while", "return",
    )

    private val WORD_BOUNDARY_REGEX = Regex("""\b[A-Za-z_][A-Za-z0-9_]*\b""")

    fun estimate(text: String, modelId: String = ""): Int {
        // First match wins, so the branch order decides ids matching several names; an empty or
        // unknown id falls back to 4.0.
        val charsPerToken = when {
            modelId.contains("claude") -> CLAUDE_CHARS_PER_TOKEN
            modelId.contains("gemini") -> GEMINI_CHARS_PER_TOKEN
            modelId.contains("mistral") -> MISTRAL_CHARS_PER_TOKEN
            modelId.contains("deepseek") || modelId.contains("groq") -> GPT_CHARS_PER_TOKEN
            // Exact or prefix matches keep ids that merely contain "o1" from matching here.
            modelId.contains("gpt") || modelId == "o1" || modelId.startsWith("o1-") ||
                modelId == "o3" || modelId.startsWith("o3-") ||
                modelId == "o4" || modelId.startsWith("o4-") -> GPT_CHARS_PER_TOKEN
            else -> GEMINI_CHARS_PER_TOKEN
        }
        // Code overrides the model's ratio, so all code uses 3.0 chars per token.
        val adjusted = if (looksLikeCode(text)) CODE_CHARS_PER_TOKEN else charsPerToken
        // Integer truncation, floored at 1, so even empty text counts as one token; e.g. 100 chars
        // of Claude prose gives 100 / 3.5 = 28.57, which becomes 28.
        return (text.length / adjusted).toInt().coerceAtLeast(1)
    }

    fun estimateMessages(messages: List<ChatMessage>, modelId: String = ""): Int {
        // Adds 4 tokens per message on top of content; an empty list gives 0.
        val overhead = messages.size * 4
        val contentTokens = messages.sumOf { msg ->
            estimate(extractText(msg), modelId)
        }
        return overhead + contentTokens
    }

    fun fitsInContext(
        messages: List<ChatMessage>,
        modelId: String = "",
        contextWindow: Int = 128_000,
    ): Boolean = estimateMessages(messages, modelId) < contextWindow * 0.9

    fun remainingTokens(
        messages: List<ChatMessage>,
        modelId: String = "",
        contextWindow: Int = 128_000,
    ): Int = (contextWindow - estimateMessages(messages, modelId)).coerceAtLeast(0)

    /**
     * Guess what *kind* of text a snippet is, so [estimate] can use the code
     * divisor for source code instead of the model's generic ratio.
     *
     * Detection is heuristic (and deterministic) rather than a real tokenizer.
     * It looks at several signals:
     *
     *  - **Symbol density** -- fraction of chars that are operator/punctuation.
     *    High for source code (braces, parens, operators), low for prose.
     *  - **Bracket-pair density** -- `{}`, `()`, `[]` specifically, a stronger
     *    code signal than generic punctuation (which markdown/headings also use).
     *  - **Indentation / line-start ratio** -- how often lines start with
     *    leading whitespace. Code/YAML/logs indent; prose paragraphs rarely do.
     *  - **Keyword hits** -- whole words only (not substrings), so plain
     *    prose like "the important value" does not count as "val".
     *
     * Returns [TextKind.MIXED] whenever the signals are neither strongly code
     * nor strongly prose.
     */
    fun classify(text: String): TextKind {
        // Also prevents dividing by zero in the densities below.
        if (text.isEmpty()) return TextKind.PROSE

        val total = text.length
        var symbolChars = 0
        var bracketChars = 0
        var leadingWsLines = 0
        // Starts at 1 because the last line has no newline; a trailing newline adds an empty line.
        var totalLines = 1
        var atLineStart = true

        for (c in text) {
            if (c == '\n') {
                totalLines++
                atLineStart = true
                continue
            }
            // Only a line's first character counts, and blank lines never count as indented.
            if (atLineStart) {
                when (c) {
                    ' ', '\t' -> leadingWsLines++
                    else -> Unit
                }
                atLineStart = false
            }
            // Operator/punctuation characters, commonly dense in code.
            if (c in "{}[]()<>=!&|;,:.+-*/\\\"'") symbolChars++
            if (c in "{}()[]") bracketChars++
        }

        val symbolDensity = symbolChars.toDouble() / total
        val bracketDensity = bracketChars.toDouble() / total
        val indentRatio = leadingWsLines.toDouble() / totalLines

        var keywordCount = 0
        // Count whole-word keyword occurrences, stopping once the count passes 8.
        for (match in WORD_BOUNDARY_REGEX.findAll(text)) {
            if (match.value in CODE_KEYWORDS) {
                keywordCount++
                if (keywordCount > 8) break
            }
        }

        val strongCode = symbolDensity > 0.12 || keywordCount > 3
        val strongProse = symbolDensity < 0.05 && bracketDensity < 0.005 && keywordCount == 0 && indentRatio < 0.1

        // Require BOTH: dense symbols or keywords alone aren't enough without
        // real bracket structure.
        val isCode = strongCode && bracketDensity > 0.01

        // Code is checked first, so it wins even if the prose tests also pass.
        return when {
            isCode -> TextKind.CODE
            strongProse -> TextKind.PROSE
            else -> TextKind.MIXED
        }
    }

    private fun looksLikeCode(text: String): Boolean = classify(text) == TextKind.CODE

    private fun extractText(msg: ChatMessage): String = when (msg) {
        is ChatMessage.System -> msg.content
        is ChatMessage.User -> msg.content
        is ChatMessage.Assistant -> buildList {
            // Skipping empty content avoids a leading space before tool-call text.
            if (msg.content.isNotEmpty()) add(msg.content)
            msg.toolCalls?.forEach { tc ->
                add(tc.function.name)
                add(tc.function.arguments.toString())
            }
        }.joinToString(" ")
        is ChatMessage.Tool -> msg.content
    }
}
