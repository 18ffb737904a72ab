/*
 * Checks JSON text against a strict grammar with a hand-written recursive-descent scanner, and
 * parse hands text the scanner accepts on to kotlinx.serialization for the element tree. Scanner
 * walks the text with a single cursor, i, that value, obj, array, string, number and literal each
 * advance past what they consume. Findings that do not stop the scan, duplicate keys and unpaired
 * surrogates, flow through the mutable sink, which obj swaps for each member so an object emits
 * its members' findings before its own. A grammar violation is thrown as SyntaxError and unwinds
 * the whole recursion. run then replaces the collected findings with a single json_invalid issue
 * that carries a 1-based line and column.
 */
package com.seldaro.ai.training.spec

import kotlin.math.min
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * A strict JSON scanner that reports issues with line and column positions: no comments, no
 * trailing commas, no single quotes, and no leading zeros. Beyond plain syntax it also reports
 * duplicate keys and \u escapes that leave unpaired surrogates.
 *
 * On a syntax error every other finding is dropped and only that one failure is reported.
 */
object JsonScanner {
    /** Maximum nesting depth of objects and arrays. */
    const val MAX_DEPTH = 512

    /** All issues found in [text]; empty when the text is strict JSON. */
    fun scan(text: String): List<SpecIssue> = Scanner(text).run()

    /** Scans [text] and, unless it is invalid, parses it with `Json.parseToJsonElement`. */
    fun parse(text: String): SpecParseResult {
        // scan runs first so that grammar failures get positioned messages; the library parser
        // only sees text that the scanner did not reject outright.
        val issues = scan(text)
        if (issues.any { it.code == "json_invalid" }) return SpecParseResult(null, issues)
        return try {
            // Duplicate-key and surrogate findings from the scan stay alongside a successfully
            // parsed element; they do not stop parsing.
            SpecParseResult(Json.parseToJsonElement(text), issues)
        } catch (e: Exception) {
            // A text this scanner accepts that the library rejects keeps a readable error, never a crash.
            val detail = e.message?.lineSequence()?.firstOrNull() ?: "parse error"
            // Only the first line of the library message is kept, so a multi-line message stays a
            // one-line issue; a null message falls back to a fixed text.
            SpecParseResult(
                null,
                issues + SpecIssue("", "json_invalid", IssueSeverity.ERROR, "invalid JSON: $detail"),
            )
        }
    }

    /**
     * Carries the index into text where the grammar broke; run converts it to a line and column
     * only once, at the top.
     */
    private class SyntaxError(val index: Int, val reason: String) : Exception(reason)

    private class Scanner(private val text: String) {
        /**
         * Cursor into text; each parsing method starts with i on the first character of its
         * construct and leaves it just past the end.
         */
        private var i = 0

        // Everything found so far; reset and replaced by the one real failure if the text cannot be a
        // document at all.
        private val issues = mutableListOf<SpecIssue>()

        // Where findings are reported. Each object member's value reports into its own list; null
        // discards findings.
        private var sink: MutableList<SpecIssue>? = issues

        fun run(): List<SpecIssue> {
            try {
                // A leading U+FEFF gets its own message; otherwise it would reach value's generic
                // unexpected-character error.
                if (text.isNotEmpty() && text[0] == '\uFEFF') {
                    throw SyntaxError(0, "unexpected byte order mark")
                }
                skipWs()
                if (i >= text.length) throw SyntaxError(i, "the document is empty")
                value("", depth = 0)
                skipWs()
                // Only one top-level value is allowed, so "1 2" fails at the 2.
                if (i < text.length) {
                    throw SyntaxError(i, "unexpected '${describe(i)}' after the JSON value")
                }
            } catch (e: SyntaxError) {
                val (line, col) = lineColumn(e.index)
                // Clearing makes the result hold exactly one issue, whatever had been reported
                // before the failure.
                issues.clear()
                issues.add(
                    SpecIssue(
                        path = "",
                        code = "json_invalid",
                        severity = IssueSeverity.ERROR,
                        message = "invalid JSON at line $line, column $col: ${e.reason}",
                        hint = "the document must be strict JSON (no comments, trailing commas or single quotes)",
                    ),
                )
            }
            return issues
        }

        private fun value(pointer: String, depth: Int) {
            skipWs()
            if (i >= text.length) throw SyntaxError(i, "unexpected end of input, expected a value")
            // Dispatches on the first non-space character; only containers add one to depth, so a
            // top-level object runs at depth 1 and scalars report at the pointer of their slot.
            when (text[i]) {
                '{' -> obj(pointer, depth + 1)
                '[' -> array(pointer, depth + 1)
                '"' -> checkSurrogates(string(), pointer)
                't' -> literal("true")
                'f' -> literal("false")
                'n' -> literal("null")
                '-', in '0'..'9' -> number()
                else -> throw SyntaxError(i, "unexpected '${describe(i)}', expected a value")
            }
        }

        private fun obj(pointer: String, depth: Int) {
            // The check runs before the brace is consumed, so the error points at the 513th nested
            // opening bracket, while 512 nested containers pass; it also bounds how deep this
            // scanner recurses.
            if (depth > MAX_DEPTH) throw SyntaxError(i, "nesting deeper than $MAX_DEPTH levels")
            i++
            skipWs()
            if (peek() == '}') {
                i++
                return
            }
            // seen tracks every key; duplicates keeps each repeated key once, in the order of its
            // first repeat, so a key written three times yields one issue.
            val seen = HashSet<String>()
            val duplicates = LinkedHashSet<String>()

            // A key with a lone surrogate is reported once, however often it occurs.
            val textKeys = LinkedHashMap<String, Char>()
            val ownFindings = LinkedHashMap<String, List<SpecIssue>>()
            while (true) {
                skipWs()
                if (peek() != '"') {
                    throw SyntaxError(i, "expected a string key, found '${describe(i)}'")
                }
                val key = string()
                if (!seen.add(key)) duplicates.add(key)

                firstLoneSurrogate(key)?.let { textKeys.getOrPut(key) { it } }

                skipWs()
                if (peek() != ':') throw SyntaxError(i, "expected ':' after the key '${clean(key)}'")
                i++

                // Collect the member's own findings; they are discarded when findings are already
                // being discarded or when the key holds a lone surrogate.
                val enclosing = sink
                val own = mutableListOf<SpecIssue>()
                // After the swap, nested objects and arrays report into this member's list; a null
                // enclosing sink stays null, so discarding reaches every level below.
                sink =
                    if (enclosing == null || firstLoneSurrogate(key) != null) {
                        null
                    } else {
                        own
                    }
                try {
                    value(JsonPointer.child(pointer, key), depth)
                } finally {
                    // Restored in finally so that the enclosing sink is back in place even when a
                    // SyntaxError unwinds through this member.
                    sink = enclosing
                }
                ownFindings[key] = own
                skipWs()
                when (peek()) {
                    ',' -> {
                        i++
                        skipWs()
                        // Checked right after the comma, so {"a":1,} fails at the '}' with a
                        // specific message instead of the generic expected-key one.
                        if (peek() == '}') throw SyntaxError(i, "trailing comma before '}'")
                    }
                    '}' -> {
                        i++
                        break
                    }
                    else -> throw SyntaxError(i, "expected ',' or '}' in an object, found '${describe(i)}'")
                }
            }

            // Member findings first, in textual order.
            ownFindings.values.forEach(::report)

            // Then duplicate keys, then keys holding lone surrogates.
            duplicates.forEach { report(duplicateKey(pointer, it)) }
            textKeys.forEach { (key, ch) -> report(loneSurrogateInKey(pointer, key, ch)) }
        }

        /** Adds findings to the current sink, if there is one. */
        private fun report(found: List<SpecIssue>) {
            // A null sink drops findings; obj reports only after its closing brace, so findings
            // reach the enclosing list from the innermost level outwards.
            sink?.addAll(found)
        }

        private fun report(found: SpecIssue) = report(listOf(found))

        // ── Object-key rules ────────────────────────────────────────────────────────────────────

        private fun duplicateKey(pointer: String, key: String) =
            SpecIssue(
                pointer,
                "json_duplicate_key",
                IssueSeverity.ERROR,
                "key '${clean(key)}' appears more than once in ${JsonPointer.display(pointer)}",
                "remove one of them — JSON parsers disagree about which one wins",
            )

        private fun loneSurrogateInKey(pointer: String, key: String, ch: Char) =
            SpecIssue(
                pointer,
                "json_lone_surrogate",
                IssueSeverity.ERROR,
                "a property name in ${JsonPointer.display(pointer)} ('${clean(key)}') contains an unpaired " +
                    "surrogate \\u${ch.code.toString(16).uppercase().padStart(4, '0')}",
                "a \\uD800-\\uDFFF escape must be half of a pair; remove it or write the full character",
            )

        /**
         * Elements report straight into the current sink, so array items are not grouped the way
         * object members are; each pointer takes the zero-based element index.
         */
        private fun array(pointer: String, depth: Int) {
            if (depth > MAX_DEPTH) throw SyntaxError(i, "nesting deeper than $MAX_DEPTH levels")
            i++
            skipWs()
            if (peek() == ']') {
                i++
                return
            }
            var index = 0
            while (true) {
                value(JsonPointer.child(pointer, index), depth)
                index++
                skipWs()
                when (peek()) {
                    ',' -> {
                        i++
                        skipWs()
                        if (peek() == ']') throw SyntaxError(i, "trailing comma before ']'")
                    }
                    ']' -> {
                        i++
                        return
                    }
                    else -> throw SyntaxError(i, "expected ',' or ']' in an array, found '${describe(i)}'")
                }
            }
        }

        /**
         * Expects i on the opening quote and returns the decoded content with i past the closing
         * quote.
         */
        private fun string(): String {
            i++
            val sb = StringBuilder()
            while (true) {
                if (i >= text.length) throw SyntaxError(i, "unterminated string")
                val ch = text[i]
                if (ch == '"') {
                    i++
                    return sb.toString()
                }
                if (ch == '\\') {
                    if (i + 1 >= text.length) throw SyntaxError(i, "unterminated escape")
                    when (val esc = text[i + 1]) {
                        '"' -> sb.append('"')

                        '\\' -> sb.append('\\')

                        '/' -> sb.append('/')

                        'b' -> sb.append('\b')

                        'f' -> sb.append('\u000C')

                        'n' -> sb.append('\n')

                        'r' -> sb.append('\r')

                        't' -> sb.append('\t')

                        'u' -> {
                            // The backslash, the u and four hex digits must all lie inside the
                            // text, so index i+5 must exist.
                            if (i + 6 > text.length) throw SyntaxError(i, "incomplete \\u escape")
                            var code = 0
                            for (k in 2..5) {
                                val d =
                                    hexValue(text[i + k])
                                        ?: throw SyntaxError(i + k, "invalid hex digit in \\u escape")
                                // Digits accumulate big-endian, e.g. 00E9 gives 0, 0, 14, then
                                // 14*16+9 = 233.
                                code = code * 16 + d
                            }

                            // Appended as-is; unpaired surrogates are reported by the caller.
                            sb.append(code.toChar())
                            // Together with the shared i += 2 below, the cursor moves six
                            // characters past the backslash.
                            i += 4
                        }
                        else -> throw SyntaxError(i + 1, "invalid escape '\\$esc'")
                    }
                    i += 2
                    continue
                }
                // Raw characters below U+0020 must be escaped in a JSON string; a raw tab, for
                // example, fails here as U+0009.
                if (ch < ' ') throw SyntaxError(i, "unescaped control character U+${ch.code.toString(16).padStart(4, '0')} in a string")
                sb.append(ch)
                i++
            }
        }

        /**
         * Only checks the grammar and never computes the value, so size and precision are left to
         * the library parser.
         */
        private fun number() {
            val start = i
            // A minus with no digit after it fails in the else branch, e.g. "-x" is reported as
            // invalid number '-x'.
            if (peek() == '-') i++
            when (peek()) {
                '0' -> i++

                in '1'..'9' -> while (peek() in '0'..'9') i++
                else ->
                    throw SyntaxError(i, "invalid number '${text.substring(start, min(text.length, i + 1))}'")
            }
            // A fraction needs at least one digit, so "1." fails at the character after the point.
            if (peek() == '.') {
                i++
                if (peek() !in '0'..'9') throw SyntaxError(i, "expected a digit after the decimal point")
                while (peek() in '0'..'9') i++
            }
            if (peek() == 'e' || peek() == 'E') {
                i++
                if (peek() == '+' || peek() == '-') i++
                if (peek() !in '0'..'9') throw SyntaxError(i, "expected a digit in the exponent")
                while (peek() in '0'..'9') i++
            }
            // A 0 integer part stops digit consumption, and every other digit run has already been
            // consumed, so a digit still here means a form such as 01 or -007.
            if (peek() in '0'..'9') throw SyntaxError(i, "leading zeros are not allowed")
        }

        private fun literal(word: String) {
            val end = i + word.length
            // The whole word must match at the cursor: "tru" at the end fails here, while "truex"
            // passes here and fails later on the x.
            if (end > text.length || text.regionMatches(i, word, 0, word.length).not()) {
                throw SyntaxError(i, "unexpected '${describe(i)}', expected a value")
            }
            i += word.length
        }

        // ── Surrogates ──────────────────────────────────────────────────────────────────────────
        /** Reports the first unpaired surrogate in [s], if there is one. */
        private fun checkSurrogates(s: String, pointer: String) {
            // Only the first unpaired surrogate of a string value is reported, so one value yields
            // at most one finding.
            firstLoneSurrogate(s)?.let { reportSurrogate(it, pointer) }
        }

        /** The first unpaired surrogate in [s], or null when every surrogate is one half of a pair. */
        private fun firstLoneSurrogate(s: String): Char? {
            // A high surrogate followed by a low one is a pair, and both are skipped; a high one
            // at the end or before anything else, or a low one on its own, is returned.
            var k = 0
            while (k < s.length) {
                val c = s[k]
                when {
                    c.isHighSurrogate() -> {
                        if (k + 1 < s.length && s[k + 1].isLowSurrogate()) k += 2 else return c
                    }
                    c.isLowSurrogate() -> return c
                    else -> k++
                }
            }
            return null
        }

        /** The same text with every unpaired surrogate replaced by U+FFFD, valid pairs left alone. */
        private fun clean(s: String): String {
            if (firstLoneSurrogate(s) == null) return s
            val sb = StringBuilder(s.length)
            var k = 0
            while (k < s.length) {
                val c = s[k]
                if (c.isHighSurrogate() && k + 1 < s.length && s[k + 1].isLowSurrogate()) {
                    sb.append(c).append(s[k + 1])
                    k += 2
                } else {
                    sb.append(if (c.isSurrogate()) '\uFFFD' else c)
                    k++
                }
            }
            return sb.toString()
        }

        private fun reportSurrogate(ch: Char, pointer: String) {
            report(
                SpecIssue(
                    pointer,
                    "json_lone_surrogate",
                    IssueSeverity.ERROR,
                    "${JsonPointer.display(pointer)} contains an unpaired surrogate \\u" +
                        ch.code.toString(16).uppercase().padStart(4, '0'),
                    "a \\uD800-\\uDFFF escape must be half of a pair; remove it or write the full character",
                ),
            )
        }

        // ── Cursor helpers ──────────────────────────────────────────────────────────────────────
        private fun skipWs() {
            // Only space, newline, carriage return and tab count as whitespace, matching JSON's
            // four.
            while (i < text.length) {
                when (text[i]) {
                    ' ', '\n', '\r', '\t' -> i++
                    else -> return
                }
            }
        }

        /**
         * Returns NUL past the end so callers can compare without bounds checks, since NUL equals
         * none of the structural characters they test; describe still reports the real end of
         * input.
         */
        private fun peek(): Char = if (i < text.length) text[i] else '\u0000'

        private fun describe(index: Int): String {
            if (index >= text.length) return "end of input"
            val ch = text[index]
            return if (ch < ' ') "\\u${ch.code.toString(16).padStart(4, '0')}" else ch.toString()
        }

        private fun hexValue(c: Char): Int? =
            when (c) {
                in '0'..'9' -> c - '0'
                in 'a'..'f' -> c - 'a' + 10
                in 'A'..'F' -> c - 'A' + 10
                else -> null
            }

        /** 1-based line and column of [index], counting columns in code points. */
        private fun lineColumn(index: Int): Pair<Int, Int> {
            var line = 1
            var column = 1
            for (k in 0 until min(index, text.length)) {
                when (val ch = text[k]) {
                    '\n' -> {
                        line++
                        column = 1
                    }
                    else -> if (!ch.isLowSurrogate() || k <= 0 || !text[k - 1].isHighSurrogate()) column++
                }
            }
            return line to column
        }
    }
}
