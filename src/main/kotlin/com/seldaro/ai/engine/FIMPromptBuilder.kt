/*
 * Builds fill-in-the-middle prompts for code models from a file's text and a cursor position: the
 * text before the cursor becomes the prefix, the text after it becomes the suffix, and related
 * snippets form a header placed just after the prefix marker. The cursor is clamped first, then
 * buildPrefix and buildSuffix gather lines around it and truncateToTokenBudget trims each piece to
 * a character cap of four characters per token. getFimTokens picks the marker strings from the
 * model id, and every builder joins them in the order prefix marker, header, prefix, suffix
 * marker, suffix, middle marker. truncateToFit can later shrink an oversized prompt by splicing a
 * shorter header into fullPrompt.
 */
package com.seldaro.ai.engine

import kotlin.math.round

/**
 * Every method works only from its arguments and the companion constants, so one instance can
 * serve any number of calls.
 */
class FIMPromptBuilder {

    companion object {
        /**
         * A rough ratio rather than a real tokenizer count; estimateTokenCount and
         * truncateToTokenBudget both use it, so a token budget of 256 means 1024 characters.
         */
        const val CHARS_PER_TOKEN = 4
        // Fraction of the available characters given to the prefix; the rest goes to the suffix
        const val PREFIX_RATIO = 0.80
        const val SINGLE_LINE_STOP_SEQUENCE = "\n"

        /**
         * Keys are extensions without the dot, in lower case; languageFromPath lowercases the
         * extension before lookup, so "Main.KT" still resolves to kotlin.
         */
        val EXTENSION_TO_LANGUAGE: Map<String, String> = mapOf(
            "kt"       to "kotlin",
            "kts"      to "kotlin",
            "java"     to "java",
            "py"       to "python",
            "ts"       to "typescript",
            "tsx"      to "typescript",
            "js"       to "javascript",
            "jsx"      to "javascript",
            "mjs"      to "javascript",
            "swift"    to "swift",
            "go"       to "go",
            "rs"       to "rust",
            "cpp"      to "cpp",
            "cc"       to "cpp",
            "cxx"      to "cpp",
            "c"        to "c",
            "cs"       to "csharp",
            "rb"       to "ruby",
            "php"      to "php",
            "dart"     to "dart",
            "scala"    to "scala",
            "sh"       to "shell",
            "bash"     to "shell",
            "zsh"      to "shell",
            "yaml"     to "yaml",
            "yml"      to "yaml",
            "json"     to "json",
            "md"       to "markdown",
            "sql"      to "sql",
            "html"     to "html",
            "htm"      to "html",
            "css"      to "css",
            "scss"     to "css",
            "sass"     to "css",
            "xml"      to "xml",
            "toml"     to "toml",
            "gradle"   to "kotlin"
        )

        /**
         * Looked up by exact, case-sensitive basename before the extension map, which is what
         * labels dotless names like "Makefile" and ".env" that the extension lookup would turn
         * into "text".
         */
        val FILENAME_LANG_MAP: Map<String, String> = mapOf(
            "Dockerfile"        to "dockerfile",
            "dockerfile"        to "dockerfile",
            "Containerfile"     to "dockerfile",
            "Makefile"          to "make",
            "makefile"          to "make",
            "GNUmakefile"       to "make",
            ".env"              to "shell",
            "Gemfile"           to "ruby",
            "Rakefile"          to "ruby",
            "Procfile"          to "shell",
            "Vagrantfile"       to "ruby",
            "Brewfile"          to "ruby",
            "Jenkinsfile"       to "groovy",
            "CMakeLists.txt"    to "cmake",
            "BUILD"             to "starlark",
            "WORKSPACE"         to "starlark"
        )

        fun languageFromPath(filePath: String): String {
            // Strips both slash and backslash separators so Unix and Windows paths give the same
            // basename, e.g. "app\\config\\.env" gives ".env" and resolves to shell.
            val basename = filePath.substringAfterLast('/').substringAfterLast('\\')
            // The extension is taken from the whole path, with "" when there is no dot; an unknown
            // or empty extension falls through to "text".
            return FILENAME_LANG_MAP[basename]
                ?: EXTENSION_TO_LANGUAGE[filePath.substringAfterLast('.', "").lowercase()]
                ?: "text"
        }
    }

    /**
     * Matches by substring of the lowercased id, and the first matching branch wins:
     * "DeepSeek-Coder-6.7B" gets the begin/end markers, "qwen2.5-coder" the second branch, and any
     * unrecognised id falls back to the same qwen-style markers.
     */
    fun getFimTokens(modelId: String): FimTokens {
        val id = modelId.lowercase()
        return when {
            id.contains("deepseek") -> FimTokens(
                prefix = "<|fim_begin|>",
                suffix = "<|fim_end|>",
                middle = "<|fim_middle|>"
            )
            id.contains("qwen2") || id.contains("qwen") -> FimTokens(
                prefix = "<|fim_prefix|>",
                suffix = "<|fim_suffix|>",
                middle = "<|fim_middle|>"
            )
            id.contains("starcoder") -> FimTokens(
                prefix = "<fim_prefix>",
                suffix = "<fim_suffix>",
                middle = "<fim_middle>"
            )
            // These markers begin with the "▁" character, so their lengths differ from their
            // visible text.
            id.contains("codellama") -> FimTokens(
                prefix = "▁<PRE>",
                suffix = "▁<SUF>",
                middle = "▁<MID>"
            )
            else -> FimTokens(
                prefix = "<|fim_prefix|>",
                suffix = "<|fim_suffix|>",
                middle = "<|fim_middle|>"
            )
        }
    }

    /**
     * Build a FIM prompt capped to [maxContextChars] total characters.
     *
     * After subtracting the FIM token overhead, the remaining characters are split:
     *   - 80% for the FIM prefix (tail kept)
     *   - 20% for the FIM suffix (head kept)
     */
    fun buildWithBudget(
        prefix: String,
        suffix: String,
        modelId: String,
        maxContextChars: Int = 6000
    ): String {
        val tokens     = getFimTokens(modelId)
        // Marker lengths count against the character budget; for the qwen-style markers this is 14
        // + 14 + 14 = 42 characters.
        val overhead   = tokens.prefix.length + tokens.suffix.length + tokens.middle.length
        // A budget smaller than the markers gives 0, so any non-empty prefix and suffix are cut to
        // nothing and only the markers remain.
        val available  = (maxContextChars - overhead).coerceAtLeast(0)
        // Integer division rounds the prefix share down and the suffix gets the remainder: with
        // 6000 characters and qwen markers, available is 5958, prefixBudget 4766 and suffixBudget
        // 1192.
        val prefixBudget = available * 4 / 5
        val suffixBudget = available - prefixBudget

        // The prefix keeps its end (the text right before the cursor) and the suffix keeps its
        // start (the text right after it), so the trimmed parts always touch the cursor.
        val trimmedPrefix = if (prefix.length > prefixBudget) prefix.takeLast(prefixBudget) else prefix
        val trimmedSuffix = if (suffix.length > suffixBudget) suffix.take(suffixBudget) else suffix

        // Unlike the other builders this one adds no context header and counts characters, not
        // tokens.
        return tokens.prefix + trimmedPrefix + tokens.suffix + trimmedSuffix + tokens.middle
    }

    /**
     * Uses the default window of buildPrefix and buildSuffix (100 lines above, 50 below) and
     * leaves single-line mode to the caller or to detectSingleLineMode.
     */
    fun buildFIMPrompt(
        filePath: String,
        fileContent: String,
        cursorLine: Int,
        cursorCol: Int,
        relatedContext: List<ContextSnippet> = emptyList(),
        modelId: String = "qwen2.5-coder",
        maxPrefixTokens: Int = 1024,
        maxSuffixTokens: Int = 256,
        maxContextTokens: Int = 256,
        forceSingleLine: Boolean? = null
    ): FIMPrompt {
        // String.lines() of an empty file yields one empty line, so the clamp range is at least
        // 0..0.
        val lines = fileContent.lines()
        // An out-of-range cursor is pulled to the nearest valid spot, e.g. cursorLine 500 in a
        // 10-line file becomes 9 and cursorCol -3 becomes 0, so the substring calls below cannot
        // fail.
        val safeLine = cursorLine.coerceIn(0, (lines.size - 1).coerceAtLeast(0))
        val currentLine = if (safeLine in lines.indices) lines[safeLine] else ""
        val safeCol = cursorCol.coerceIn(0, currentLine.length)

        // An explicit true or false from the caller skips the heuristic.
        val isSingleLine = forceSingleLine ?: detectSingleLineMode(lines, safeLine, safeCol)

        val prefix = buildPrefix(lines, safeLine, safeCol, maxPrefixTokens)
        val suffix = buildSuffix(lines, safeLine, safeCol, maxSuffixTokens)
        val contextHeader = buildContextHeader(relatedContext, maxContextTokens, filePath)
        val fimTokens = getFimTokens(modelId)

        // The header sits inside the prefix region, so the model reads the related snippets as
        // code that comes before the cursor.
        val fullPrompt = "${fimTokens.prefix}$contextHeader$prefix${fimTokens.suffix}$suffix${fimTokens.middle}"
        // The estimate covers the whole prompt, markers and header included, which is what
        // validatePromptSize and truncateToFit later compare.
        val estimatedTokens = estimateTokenCount(fullPrompt)

        return FIMPrompt(
            prefix = prefix,
            suffix = suffix,
            contextHeader = contextHeader,
            fullPrompt = fullPrompt,
            estimatedTokens = estimatedTokens,
            isSingleLine = isSingleLine
        )
    }

    /**
     * Same assembly as buildFIMPrompt with tighter budgets and a window of 60 lines above and 30
     * below; isSingleLine is always true without running detection.
     */
    fun buildSingleLinePrompt(
        filePath: String,
        fileContent: String,
        cursorLine: Int,
        cursorCol: Int,
        relatedContext: List<ContextSnippet> = emptyList(),
        modelId: String = "qwen2.5-coder",
        maxPrefixTokens: Int = 512,
        maxSuffixTokens: Int = 128,
        maxContextTokens: Int = 128
    ): FIMPrompt {
        val lines = fileContent.lines()
        val safeLine = cursorLine.coerceIn(0, (lines.size - 1).coerceAtLeast(0))
        val currentLine = if (safeLine in lines.indices) lines[safeLine] else ""
        val safeCol = cursorCol.coerceIn(0, currentLine.length)

        val prefix = buildPrefix(lines, safeLine, safeCol, maxPrefixTokens, maxLinesAbove = 60)
        val suffix = buildSuffix(lines, safeLine, safeCol, maxSuffixTokens, maxLinesBelow = 30)
        val contextHeader = buildContextHeader(relatedContext, maxContextTokens, filePath)
        val fimTokens = getFimTokens(modelId)

        val fullPrompt = "${fimTokens.prefix}$contextHeader$prefix${fimTokens.suffix}$suffix${fimTokens.middle}"

        return FIMPrompt(
            prefix = prefix,
            suffix = suffix,
            contextHeader = contextHeader,
            fullPrompt = fullPrompt,
            estimatedTokens = estimateTokenCount(fullPrompt),
            isSingleLine = true
        )
    }

    /**
     * Same assembly with the widest budgets and a window of 150 lines above and 80 below;
     * isSingleLine is always false.
     */
    fun buildMultiLinePrompt(
        filePath: String,
        fileContent: String,
        cursorLine: Int,
        cursorCol: Int,
        relatedContext: List<ContextSnippet> = emptyList(),
        modelId: String = "qwen2.5-coder",
        maxPrefixTokens: Int = 2048,
        maxSuffixTokens: Int = 512,
        maxContextTokens: Int = 512
    ): FIMPrompt {
        val lines = fileContent.lines()
        val safeLine = cursorLine.coerceIn(0, (lines.size - 1).coerceAtLeast(0))
        val currentLine = if (safeLine in lines.indices) lines[safeLine] else ""
        val safeCol = cursorCol.coerceIn(0, currentLine.length)

        val prefix = buildPrefix(lines, safeLine, safeCol, maxPrefixTokens, maxLinesAbove = 150)
        val suffix = buildSuffix(lines, safeLine, safeCol, maxSuffixTokens, maxLinesBelow = 80)
        val contextHeader = buildContextHeader(relatedContext, maxContextTokens, filePath)
        val fimTokens = getFimTokens(modelId)

        val fullPrompt = "${fimTokens.prefix}$contextHeader$prefix${fimTokens.suffix}$suffix${fimTokens.middle}"

        return FIMPrompt(
            prefix = prefix,
            suffix = suffix,
            contextHeader = contextHeader,
            fullPrompt = fullPrompt,
            estimatedTokens = estimateTokenCount(fullPrompt),
            isSingleLine = false
        )
    }

    fun estimateTokenCount(text: String): Int {
        if (text.isEmpty()) return 0
        // Ceiling division, so any partial group of four characters counts as a token: 8
        // characters give 2, 9 give (9 + 3) / 4 = 3.
        return (text.length + CHARS_PER_TOKEN - 1) / CHARS_PER_TOKEN
    }

    /**
     * Looks only at the rest of the cursor line: the result is true when it ends with more closing
     * than opening round or square brackets, or when it contains any comma. For "foo(|a, b)" the
     * text after the cursor is "a, b)", with a paren count of -1, so the result is true; a cursor
     * at the end of the line sees "" and gives false.
     */
    fun detectSingleLineMode(lines: List<String>, cursorLine: Int, cursorCol: Int): Boolean {
        val line = if (cursorLine in lines.indices) lines[cursorLine] else ""
        // minOf keeps a column past the end of the line from throwing; builders pass the already
        // clamped column.
        val lineSuffix = line.substring(minOf(cursorCol, line.length))

        var openParens  = 0
        var openBrackets = 0
        for (i in lineSuffix.indices) {
            when (lineSuffix[i]) {
                '('  -> openParens++
                ')'  -> openParens--
                '['  -> openBrackets++
                ']'  -> openBrackets--
            }
        }
        // Only the final counts are tested, so ")(" nets to zero and does not count as unbalanced;
        // braces are not counted at all.
        val hasUnbalancedClose = openParens < 0 || openBrackets < 0
        val hasCommaAfterCursor = lineSuffix.contains(',')
        return hasUnbalancedClose || hasCommaAfterCursor
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    /**
     * Build the prefix from up to [maxLinesAbove] lines above the cursor plus the
     * current line up to the cursor, then cap it by the token budget
     * (maxTokens * 4 chars). Keeps only the tail of the assembled prefix so
     * the LLM always sees the most recent context.
     */
    internal fun buildPrefix(
        lines: List<String>,
        cursorLine: Int,
        cursorCol: Int,
        maxTokens: Int = 1024,
        maxLinesAbove: Int = 100
    ): String {
        val line = if (cursorLine in lines.indices) lines[cursorLine] else ""
        // The current line's text up to the cursor, with the column clamped again so direct calls
        // cannot index past the line.
        val currentLinePrefix = line.substring(0, cursorCol.coerceIn(0, line.length))

        // Collect up to maxLinesAbove lines directly above the cursor
        val startLine = (cursorLine - maxLinesAbove).coerceAtLeast(0)
        val aboveLines = if (cursorLine > startLine) {
            lines.subList(startLine, cursorLine).joinToString("\n")
        } else {
            ""
        }

        // The newline restores the line break between the last line above and the cursor line's
        // text, since joinToString adds none after the last element.
        val prefix = if (aboveLines.isNotEmpty()) {
            aboveLines + "\n" + currentLinePrefix
        } else {
            currentLinePrefix
        }

        // Trim to token budget (tail preserved so most recent code is always included)
        return truncateToTokenBudget(prefix, maxTokens, trimFromStart = true)
    }

    /**
     * Build the suffix from the rest of the cursor line + up to [maxLinesBelow]
     * lines below, capped by the token budget.
     */
    private fun buildSuffix(
        lines: List<String>,
        cursorLine: Int,
        cursorCol: Int,
        maxTokens: Int,
        maxLinesBelow: Int = 50
    ): String {
        val currentLine = if (cursorLine in lines.indices) lines[cursorLine] else ""
        // The cursor line's text from the cursor to its end, with an oversized column giving "".
        val currentLineSuffix = currentLine.substring(minOf(cursorCol, currentLine.length))

        val endLine = minOf(cursorLine + maxLinesBelow + 1, lines.size)
        val belowLines = if (cursorLine + 1 < endLine) {
            lines.subList(cursorLine + 1, endLine).joinToString("\n")
        } else {
            ""
        }

        // The newline separates the rest of the cursor line from the lines below, mirroring the
        // join in buildPrefix.
        val suffix = if (belowLines.isNotEmpty()) {
            "$currentLineSuffix\n$belowLines"
        } else {
            currentLineSuffix
        }

        // Suffix keeps the head (closest tokens matter most for FIM)
        return truncateToTokenBudget(suffix, maxTokens, trimFromStart = false)
    }

    /**
     * Build the context header from related code snippets.
     * Language labels are resolved via the filename-aware [languageFromPath] so
     * Dockerfile, Makefile, .env, etc. get correct labels instead of "text".
     */
    private fun buildContextHeader(
        snippets: List<ContextSnippet>,
        maxTokens: Int,
        currentFilePath: String = ""
    ): String {
        // No snippets or a zero or negative budget give an empty header, so the prompt has nothing
        // between the prefix marker and the prefix.
        if (snippets.isEmpty() || maxTokens <= 0) return ""

        // Sort by relevance descending so the most important snippets fill the budget first
        val sorted = snippets.sortedByDescending { it.relevanceScore }

        val builder = StringBuilder()
        var tokensUsed = 0

        // The loop stops at the first snippet that does not fit, so a smaller, lower-ranked
        // snippet after it is never tried.
        for (snippet in sorted) {
            val language = languageFromPath(snippet.filePath)
            // Rounds to two decimals, e.g. 0.8567 becomes round(85.67) / 100.0 = 0.86 and prints
            // as "0.86"; kotlin.math.round sends exact halves to the even neighbour.
            val relevance = (round(snippet.relevanceScore * 100) / 100.0).toString()
            val entryBuilder = StringBuilder()
            // Each entry is a "// Related [lang]: path" line, an optional symbol name in
            // parentheses and the relevance, then the snippet with trailing whitespace removed and
            // a blank line after it.
            entryBuilder.append("// Related [$language]: ${snippet.filePath}")
            if (snippet.symbolName != null) entryBuilder.append(" (${snippet.symbolName})")
            entryBuilder.append(" (relevance: $relevance)\n")
            entryBuilder.append(snippet.content.trimEnd())
            entryBuilder.append("\n\n")
            val entry = entryBuilder.toString()

            // The cost includes the entry's label line and blank line, not just the snippet body.
            val entryTokens = estimateTokenCount(entry)
            if (tokensUsed + entryTokens > maxTokens) break

            builder.append(entry)
            tokensUsed += entryTokens
        }

        return builder.toString()
    }

    /**
     * Collects the trimmed import lines of a file for the given language label, in file order;
     * checking the size after each line keeps the list at 30 entries or fewer.
     */
    fun extractImports(fileContent: String, language: String): List<String> {
        val lines = fileContent.lines()
        val imports = mutableListOf<String>()

        when (language) {
            "kotlin", "java", "swift" -> {
                for (line in lines) {
                    val trimmed = line.trim()
                    if (trimmed.startsWith("import ")) {
                        imports.add(trimmed)
                    }
                    if (imports.size >= 30) break
                }
            }
            "python" -> {
                for (line in lines) {
                    val trimmed = line.trim()
                    if (trimmed.startsWith("import ") || trimmed.startsWith("from ")) {
                        imports.add(trimmed)
                    }
                    if (imports.size >= 30) break
                }
            }
            "typescript", "javascript" -> {
                for (line in lines) {
                    val trimmed = line.trim()
                    // Only lines that start with "require(" match here, so an assignment such as
                    // "const x = require(...)" is not collected.
                    if (trimmed.startsWith("import ") || trimmed.startsWith("require(")) {
                        imports.add(trimmed)
                    }
                    if (imports.size >= 30) break
                }
            }
            "go" -> {
                // Tracks a Go "import (" block: every non-blank line inside it is taken as
                // written, and a line that is exactly ")" ends the block; outside a block only the
                // form beginning with import and a double quote matches.
                var insideBlock = false
                for (line in lines) {
                    val trimmed = line.trim()
                    if (trimmed == "import (") {
                        insideBlock = true
                        continue
                    }
                    if (insideBlock && trimmed == ")") {
                        insideBlock = false
                        continue
                    }
                    if (insideBlock && trimmed.isNotEmpty()) {
                        imports.add(trimmed)
                    } else if (!insideBlock && trimmed.startsWith("import \"")) {
                        imports.add(trimmed)
                    }
                    if (imports.size >= 30) break
                }
            }
            else -> {
                // Languages without their own rule, including every label languageFromPath can
                // return besides the ones above, use the plain "import " prefix.
                for (line in lines) {
                    val trimmed = line.trim()
                    if (trimmed.startsWith("import ")) {
                        imports.add(trimmed)
                    }
                    if (imports.size >= 30) break
                }
            }
        }

        return imports
    }

    /**
     * Keeps the first maxLines lines; a short or empty suffix is returned untouched, while a
     * longer one is rejoined with "\n", so any "\r\n" endings become "\n".
     */
    fun trimSuffix(suffix: String, maxLines: Int = 20): String {
        if (suffix.isEmpty()) return suffix
        val lines = suffix.lines()
        if (lines.size <= maxLines) return suffix
        return lines.take(maxLines).joinToString("\n")
    }

    fun validatePromptSize(prompt: FIMPrompt, maxTokens: Int = 4096): Boolean {
        // Compares the stored estimate and does not recount fullPrompt.
        return prompt.estimatedTokens <= maxTokens
    }

    /**
     * Only the context header is shrunk; prefix, suffix and markers stay as built. Example:
     * estimatedTokens 4300 and maxTokens 4096 give an overage of 204, so a 500-token header is
     * first cut to 296 tokens (1184 characters).
     */
    fun truncateToFit(prompt: FIMPrompt, maxTokens: Int = 4096): FIMPrompt {
        if (validatePromptSize(prompt, maxTokens)) return prompt

        val totalOverage    = prompt.estimatedTokens - maxTokens
        val headerTokens    = estimateTokenCount(prompt.contextHeader)
        var targetHeaderTokens = (headerTokens - totalOverage).coerceAtLeast(0)
        // Keeps the header's start, where the most relevant snippets sit after sorting, although
        // the cut can fall inside a snippet.
        var newContextHeader = truncateToTokenBudget(prompt.contextHeader, targetHeaderTokens, trimFromStart = false)

        // Up to eight tries, halving the header budget each time one is still over, e.g. 296, 148,
        // 74 and so on, since rounding in the estimate can leave the first cut slightly too big.
        for (iteration in 0..7) {
            val rebuiltFull    = rebuildFullPrompt(prompt, newContextHeader)
            val rebuiltTokens  = estimateTokenCount(rebuiltFull)

            if (rebuiltTokens <= maxTokens) {
                return FIMPrompt(
                    prefix          = prompt.prefix,
                    suffix          = prompt.suffix,
                    contextHeader   = newContextHeader,
                    fullPrompt      = rebuiltFull,
                    estimatedTokens = rebuiltTokens,
                    isSingleLine    = prompt.isSingleLine
                )
            }

            targetHeaderTokens      = (targetHeaderTokens / 2).coerceAtLeast(0)
            newContextHeader        = truncateToTokenBudget(prompt.contextHeader, targetHeaderTokens, trimFromStart = false)

            // Stops once the budget reaches 0, since the header would then be empty and the code
            // after the loop handles that case.
            if (targetHeaderTokens == 0) break
        }

        // Last resort: drop context header entirely
        val emptyHeader  = ""
        // The result is not checked again, so it can still exceed maxTokens when prefix, suffix
        // and markers alone are too large; a prompt without a header comes back with the same
        // text.
        val finalFull    = rebuildFullPrompt(prompt, emptyHeader)
        return FIMPrompt(
            prefix          = prompt.prefix,
            suffix          = prompt.suffix,
            contextHeader   = emptyHeader,
            fullPrompt      = finalFull,
            estimatedTokens = estimateTokenCount(finalFull),
            isSingleLine    = prompt.isSingleLine
        )
    }

    private fun rebuildFullPrompt(
        prompt: FIMPrompt,
        newContextHeader: String
    ): String {
        // An empty old header cannot be located, so the prompt is returned unchanged; the same
        // happens when the header text is not found in fullPrompt.
        if (prompt.contextHeader.isEmpty()) return prompt.fullPrompt
        // Replaces only the first occurrence, which is the header itself since it follows right
        // after the prefix marker.
        val headerIdx = prompt.fullPrompt.indexOf(prompt.contextHeader, startIndex = 0)
        if (headerIdx == -1) return prompt.fullPrompt
        val before = prompt.fullPrompt.substring(0, headerIdx)
        val after  = prompt.fullPrompt.substring(headerIdx + prompt.contextHeader.length)
        return before + newContextHeader + after
    }

    internal fun truncateToTokenBudget(text: String, maxTokens: Int, trimFromStart: Boolean): String {
        // The budget turns into characters at four per token; a budget of 0 cuts any non-empty
        // text to "", and trimFromStart chooses whether the end or the start survives.
        val maxChars = maxTokens * CHARS_PER_TOKEN
        if (text.length <= maxChars) return text
        return if (trimFromStart) text.takeLast(maxChars) else text.take(maxChars)
    }
}
