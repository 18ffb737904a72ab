/*
 * Extracts declared symbols from Kotlin or Swift source text, one line at a time, using regular
 * expressions. Each symbol gets a name, a kind string, its 1-based line number and usually a
 * signature cut from the declaration line. For Kotlin, every line first passes through a per-call
 * KotlinTokenState that blanks comments and literals without changing line length, so the patterns
 * and brace counts see cleaned text while indentation is read from the raw line. Swift lines are
 * matched raw, and only block comments that begin a line are skipped. In both languages the
 * patterns are tried in a fixed order, each line is credited to the first one that matches, and
 * detectIndentStep is used to drop properties nested two or more levels deep.
 */
package com.seldaro.ai.indexer

import com.seldaro.ai.parser.ParsedSymbol
import kotlin.math.max

/**
 * Has no fields; per-parse state lives in locals and in a fresh KotlinTokenState, so one parse
 * never affects the next.
 */
class SymbolParser {

    /**
     * Language keys are matched exactly and case-sensitively, so "Kotlin" or "kt" returns an empty
     * list, the same as any unsupported language.
     */
    fun parse(content: String, language: String): List<ParsedSymbol> = when (language) {
        "kotlin" -> parseKotlin(content)
        "swift"  -> parseSwift(content)
        else     -> emptyList()
    }

    // ─── Kotlin ───────────────────────────────────────────────────────────────

    private fun parseKotlin(content: String): List<ParsedSymbol> {
        val symbols = mutableListOf<ParsedSymbol>()
        // Splitting only on "\n" leaves any "\r" at line ends; the trim() below removes it before
        // matching, and line numbers are index + 1.
        val lines = content.split("\n")

        // Detect indent step: count spaces of the first indented line
        val indentStep = detectIndentStep(lines)

        // Single pass: strip strings/comments via a tiny state machine, then
        // count the real braces on each line.
        val tokenState = KotlinTokenState()
        // map runs in line order and the token state carries from one line to the next, so a block
        // comment or raw string opened on one line keeps the following lines blanked until it
        // closes; cleaned has one entry per raw line.
        val cleaned = lines.map { tokenState.stripLine(it) }

        // Clamped at zero on every update, so stray closing braces never push it negative.
        var braceDepth = 0
        for ((idx, line) in cleaned.withIndex()) {
            // Matching uses the cleaned line, so keywords inside strings or comments cannot
            // produce symbols, and a line that is entirely comment trims to empty.
            val trimmed = line.trim()
            val lineNum = idx + 1
            val rawLine = lines[idx]
            // Indentation comes from the raw line, with a tab and a space each counting as one
            // character.
            val leadingSpaces = rawLine.takeWhile { it == ' ' || it == '\t' }.length
            // Example: with a 4-space step, 8 leading spaces give level 2, the level at which
            // properties and destructured names are treated as locals and skipped.
            val indentLevel = if (indentStep > 0) leadingSpaces / indentStep else 0

            val (open, close) = countBraces(line)

            // These lines yield no symbol but still update the brace count.
            if (trimmed.isEmpty() || trimmed.startsWith("//")
                || trimmed.startsWith("import ") || trimmed.startsWith("package ")
            ) {
                braceDepth = max(0, braceDepth + open - close)
                continue
            }

            // class / data class / sealed class / abstract class / enum class / annotation class
            val classMatch = Regex(
                """(?:data\s+|sealed\s+|abstract\s+|open\s+|inner\s+|enum\s+|annotation\s+|private\s+|internal\s+|public\s+|protected\s+)*class\s+(\w+)"""
            ).find(trimmed)

            // Patterns are found anywhere in the line and class is tried first, so a line
            // containing both `class X` and a fun counts only as a class.
            if (classMatch != null) {
                val name = classMatch.groupValues[1]
                // Kind comes from substring tests taken in this order; modifiers such as open,
                // inner or private on their own give "class". Example: `sealed class Result` gives
                // "sealed_class".
                val kind = when {
                    trimmed.contains("data class")     -> "data_class"
                    trimmed.contains("sealed class")   -> "sealed_class"
                    trimmed.contains("abstract class") -> "abstract_class"
                    trimmed.contains("enum class")     -> "enum"
                    trimmed.contains("annotation class") -> "annotation"
                    else -> "class"
                }
                // The signature is the cleaned line up to its first '{', so string literals in
                // defaults appear blanked.
                symbols += ParsedSymbol(name, kind, lineNum, signature = extractSignature(trimmed))

                // Primary constructor properties — only ones declared with a val/var prefix
                // e.g. `data class Point(val x: Int, var y: String = "")`
                // We walk the parens at the class declaration level.
                symbols += extractPrimaryConstructorProps(trimmed, lineNum)

                braceDepth = max(0, braceDepth + open - close)
                continue
            }

            // object / companion object
            val objMatch = Regex("""(?:companion\s+)?object\s+(\w+)""").find(trimmed)
            // A name is required, so `companion object {` has no word after object and does not
            // match here; objects are recorded without a signature.
            if (objMatch != null) {
                symbols += ParsedSymbol(objMatch.groupValues[1], "object", lineNum)
                braceDepth = max(0, braceDepth + open - close)
                continue
            }

            // interface
            val ifaceMatch = Regex("""interface\s+(\w+)""").find(trimmed)
            if (ifaceMatch != null) {
                symbols += ParsedSymbol(ifaceMatch.groupValues[1], "interface", lineNum,
                    signature = extractSignature(trimmed))
                braceDepth = max(0, braceDepth + open - close)
                continue
            }

            // typealias
            val typeAliasMatch = Regex("""typealias\s+(\w+)""").find(trimmed)
            // The whole cleaned line is kept as the signature, because an alias has no body to cut
            // away.
            if (typeAliasMatch != null) {
                symbols += ParsedSymbol(typeAliasMatch.groupValues[1], "typealias", lineNum,
                    signature = trimmed)
                braceDepth = max(0, braceDepth + open - close)
                continue
            }

            // Extension functions: fun Type.methodName(
            val extFunMatch = Regex(
                """(?:suspend\s+|inline\s+|override\s+|open\s+|abstract\s+|private\s+|internal\s+|public\s+|protected\s+)*fun\s+(?:<[^>]+>\s+)?([\w.<>?]+)\.(\w+)\s*\("""
            ).find(trimmed)
            // Tried before the standalone fun pattern so the receiver is captured; the greedy
            // receiver group backtracks to the last dot before the name. Example: `fun
            // List<Int>.total(` gives receiver List<Int>, name total and kind "extension function
            // on List<Int>".
            if (extFunMatch != null) {
                val receiverType = extFunMatch.groupValues[1]
                val methodName   = extFunMatch.groupValues[2]
                symbols += ParsedSymbol(methodName, "extension function on $receiverType",
                    lineNum, signature = extractFunSignature(trimmed))
                braceDepth = max(0, braceDepth + open - close)
                continue
            }

            // fun (standalone)
            val funMatch = Regex(
                """(?:suspend\s+|inline\s+|override\s+|open\s+|abstract\s+|private\s+|internal\s+|public\s+|protected\s+|tailrec\s+|operator\s+)*fun\s+(?:<[^>]+>\s+)?(\w+)\s*\("""
            ).find(trimmed)
            // Needs the opening parenthesis on the same line; the optional <...> group admits
            // generic functions such as `fun <T> id(x: T)`.
            if (funMatch != null) {
                symbols += ParsedSymbol(funMatch.groupValues[1], "fun", lineNum,
                    signature = extractFunSignature(trimmed))
                braceDepth = max(0, braceDepth + open - close)
                continue
            }

            // Destructuring declarations: val (a, b) = pair
            val destructMatch = Regex("""\b(?:val|var)\s*\(([^)]+)\)\s*=""").find(trimmed)
            // Only destructuring at indent levels 0 and 1 is recorded; deeper ones fall through to
            // the checks below.
            if (destructMatch != null && indentLevel < 2) {
                val kind = if (trimmed.contains("val ")) "val" else "var"
                // Each comma part is cut at ':' and trimmed, and underscores are dropped. Example:
                // `val (x, _, z: Int) = t` yields x and z, both with the line's signature.
                destructMatch.groupValues[1].split(",").forEach { part ->
                    val name = part.substringBefore(':').trim()
                    if (name.isNotEmpty() && name != "_") {
                        symbols += ParsedSymbol(name, kind, lineNum, signature = extractSignature(trimmed))
                    }
                }
                braceDepth = max(0, braceDepth + open - close)
                continue
            }

            // val / var properties
            val propMatch = Regex(
                """(?:override\s+|open\s+|abstract\s+|private\s+|internal\s+|public\s+|protected\s+|const\s+|lateinit\s+)*(?:val|var)\s+(\w+)"""
            ).find(trimmed)
            // Lines that match no property also fall through to the shared brace update at the
            // bottom of the loop.
            if (propMatch != null && (trimmed.contains("val ") || trimmed.contains("var "))) {
                if (indentLevel >= 2) {
                    // Inside-method locals are noisy; skip them
                    braceDepth = max(0, braceDepth + open - close)
                    continue
                }
                val name = propMatch.groupValues[1]
                // val if "val " appears anywhere in the cleaned line, otherwise var.
                val kind = if (trimmed.contains("val ")) "val" else "var"
                symbols += ParsedSymbol(name, kind, lineNum, signature = extractSignature(trimmed))
            }

            // Reached by lines that matched nothing or matched a property, so every path updates
            // the count exactly once per line.
            braceDepth = max(0, braceDepth + open - close)
        }

        return symbols
    }

    /** Extract `val`/`var` params declared in a Kotlin class's primary constructor. */
    private fun extractPrimaryConstructorProps(trimmed: String, lineNum: Int): List<ParsedSymbol> {
        // Works on this one line only: parameters continuing onto later lines leave no matching
        // ')' here, so nothing is returned.
        val openIdx = trimmed.indexOf('(')
        if (openIdx < 0) return emptyList()

        // Capture everything between the first '(' and its matching ')'
        var depth = 0
        var closeIdx = -1
        for (i in openIdx until trimmed.length) {
            when (trimmed[i]) {
                '(' -> depth++
                ')' -> {
                    depth--
                    if (depth == 0) { closeIdx = i; break }
                }
            }
        }
        // closeIdx stays -1 when the parenthesis never closes, and equals openIdx + 1 for `()`;
        // both give an empty list.
        if (closeIdx <= openIdx + 1) return emptyList()

        val paramsRegion = trimmed.substring(openIdx + 1, closeIdx)
        val found = mutableListOf<ParsedSymbol>()
        // Split by commas at top level (not inside generics <...> or parens).
        for (param in splitTopLevelCommas(paramsRegion)) {
            // Only parameters with val or var, a name and a ':' match; plain constructor
            // parameters are skipped. Example: cleaned `data class Point(val x: Int, var y: String
            // = "")` gives x as val with signature `val x: Int`, and y as var with `var y: String
            // =`, because the literal was blanked and trim drops the spaces.
            val m = Regex("""(?:\b(?:val|var)\s+)(\w+)\s*:""").find(param) ?: continue
            val kind = if (param.contains("val ")) "val" else "var"
            found += ParsedSymbol(m.groupValues[1], kind, lineNum, signature = param.trim())
        }
        return found
    }

    /**
     * Splits on commas outside any <...> or (...) nesting, so generic arguments and call
     * parentheses stay whole; parts keep their surrounding whitespace. Example: `val m:
     * Map<String, Int>, val n: Int` gives two parts.
     */
    private fun splitTopLevelCommas(text: String): List<String> {
        val parts = mutableListOf<String>()
        val current = StringBuilder()
        var angleDepth = 0
        var parenDepth = 0
        for (ch in text) {
            when (ch) {
                '<' -> { angleDepth++; current.append(ch) }
                '>' -> { angleDepth--; current.append(ch) }
                '(' -> { parenDepth++; current.append(ch) }
                ')' -> { parenDepth--; current.append(ch) }
                ',' -> {
                    if (angleDepth == 0 && parenDepth == 0) {
                        parts += current.toString()
                        current.clear()
                    } else {
                        current.append(ch)
                    }
                }
                else -> current.append(ch)
            }
        }
        // Text after the last comma is added only if non-empty, so a trailing comma adds no empty
        // part and empty input returns an empty list.
        if (current.isNotEmpty()) parts += current.toString()
        return parts
    }

    // ─── Swift ────────────────────────────────────────────────────────────────

    private fun parseSwift(content: String): List<ParsedSymbol> {
        val symbols = mutableListOf<ParsedSymbol>()
        val lines = content.split("\n")
        val indentStep = detectIndentStep(lines)
        var inBlockComment = false

        for ((idx, line) in lines.withIndex()) {
            val trimmed = line.trim()
            val lineNum = idx + 1

            if (inBlockComment) {
                if (trimmed.contains("*/")) inBlockComment = false
                continue
            }
            // A comment that opens and closes on the same line is skipped but leaves the flag
            // false.
            if (trimmed.startsWith("/*")) {
                inBlockComment = true
                if (trimmed.contains("*/")) inBlockComment = false
                continue
            }
            // Swift text is not stripped, so keywords inside string literals can still match the
            // patterns below.
            if (trimmed.startsWith("//") || trimmed.startsWith("import ")) continue

            // The lookahead keeps type-level members such as `class func make()` or `class var
            // shared` from being read as classes; they reach the later patterns instead.
            val classMatch = Regex("""(?:final\s+|open\s+|public\s+|private\s+|internal\s+)*class\s+(?!(?:func|var|let|subscript)\b)(\w+)""").find(trimmed)
            if (classMatch != null) {
                symbols += ParsedSymbol(classMatch.groupValues[1], "class", lineNum, signature = extractSignature(trimmed))
                continue
            }

            val structMatch = Regex("""(?:public\s+|private\s+|internal\s+)*struct\s+(\w+)""").find(trimmed)
            if (structMatch != null) {
                symbols += ParsedSymbol(structMatch.groupValues[1], "struct", lineNum, signature = extractSignature(trimmed))
                continue
            }

            val enumMatch = Regex("""(?:public\s+|private\s+|internal\s+)*enum\s+(\w+)""").find(trimmed)
            if (enumMatch != null) {
                symbols += ParsedSymbol(enumMatch.groupValues[1], "enum", lineNum, signature = extractSignature(trimmed))
                continue
            }

            val protocolMatch = Regex("""(?:public\s+|private\s+|internal\s+)*protocol\s+(\w+)""").find(trimmed)
            if (protocolMatch != null) {
                symbols += ParsedSymbol(protocolMatch.groupValues[1], "protocol", lineNum, signature = extractSignature(trimmed))
                continue
            }

            val actorMatch = Regex("""(?:public\s+|private\s+|internal\s+)*actor\s+(\w+)""").find(trimmed)
            if (actorMatch != null) {
                symbols += ParsedSymbol(actorMatch.groupValues[1], "actor", lineNum, signature = extractSignature(trimmed))
                continue
            }

            // Attributes such as @objc may come before the modifiers; only the name is captured,
            // and the signature is cut at '{' or '='.
            val funcMatch = Regex(
                """(?:@\w+\s+)*(?:public\s+|private\s+|internal\s+|open\s+|override\s+|static\s+|class\s+|mutating\s+)*func\s+(\w+)"""
            ).find(trimmed)
            if (funcMatch != null) {
                symbols += ParsedSymbol(funcMatch.groupValues[1], "func", lineNum, signature = extractFunSignature(trimmed))
                continue
            }

            val propMatch = Regex(
                """(?:public\s+|private\s+|internal\s+|static\s+|lazy\s+|weak\s+)*(?:let|var)\s+(\w+)"""
            ).find(trimmed)
            // Indentation is measured only for property lines, so types and functions are recorded
            // at any depth.
            if (propMatch != null) {
                val indentation = line.takeWhile { it == ' ' || it == '\t' }.length
                val indentLevel = if (indentStep > 0) indentation / indentStep else 0
                if (indentLevel < 2) {
                    // let if "let " appears anywhere in the line, otherwise var.
                    val kind = if (trimmed.contains("let ")) "let" else "var"
                    symbols += ParsedSymbol(propMatch.groupValues[1], kind, lineNum, signature = extractSignature(trimmed))
                }
                continue
            }
        }

        return symbols
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    private fun extractSignature(line: String): String {
        val trimmed = line.trim()
        // Cuts at the first '{' so that only the header is kept when a body opens on the same
        // line. Example: `class Foo : Bar {` gives `class Foo : Bar`; with no brace the whole
        // trimmed line is kept.
        val braceIdx = trimmed.indexOf('{')
        return if (braceIdx >= 0) trimmed.substring(0, braceIdx).trim() else trimmed
    }

    private fun extractFunSignature(line: String): String {
        val trimmed = line.trim()
        val braceIdx = trimmed.indexOf('{')
        if (braceIdx >= 0) return trimmed.substring(0, braceIdx).trim()
        // Used only when there is no '{', so an expression body is cut at its first '='. Example:
        // `fun sq(x: Int) = x * x` gives `fun sq(x: Int)`.
        val eqIdx = trimmed.indexOf('=')
        if (eqIdx >= 0) return trimmed.substring(0, eqIdx).trim()
        return trimmed
    }

    /**
     * Detect the indent step (# spaces per level, or 1 for tabs) from the first
     * indented line in the file that is not a comment continuation line starting
     * with '*'. Falls back to 4 if nothing indented is found.
     */
    private fun detectIndentStep(lines: List<String>): Int {
        for (line in lines) {
            if (line.isBlank() || line.trimStart().startsWith("*")) continue
            val leading = line.takeWhile { it == ' ' || it == '\t' }
            if (leading.isNotEmpty()) {
                // Only the first character decides whether the step is a tab; otherwise the whole
                // whitespace run is the step. Example: if the first indented line has 8 spaces the
                // step is 8, and a line then needs 16 to reach level 2.
                return if (leading[0] == '\t') 1 else leading.length
            }
        }
        return 4
    }

    /**
     * Expects a line already blanked by KotlinTokenState, so braces in strings, chars and comments
     * are not counted.
     */
    private fun countBraces(scrubbed: String): Pair<Int, Int> {
        var open = 0; var close = 0
        for (ch in scrubbed) {
            if (ch == '{') open++
            else if (ch == '}') close++
        }
        return open to close
    }

    /**
     * Tiny stateful scrubber that replaces all string literals, character literals,
     * and comments with spaces so brace counting is accurate. State persists across
     * lines so multi-line block comments and raw strings work.
     */
    private class KotlinTokenState {
        /**
         * CHAR blanks character literals, so braces written as '{' or '}' are not counted.
         */
        private enum class Mode { CODE, STRING, RAW_STRING, CHAR, BLOCK_COMMENT }
        private var mode = Mode.CODE
        /**
         * Set to 1 on entering `${`, then raised or lowered by each brace copied while in CODE;
         * when it returns to 0, the string mode saved in resumeFromInterp is restored.
         */
        private var interpDepth = 0         // depth of `${ ... }` string interpolation in open strings

        /**
         * Every branch appends as many characters as it consumes, so the output keeps the input's
         * length and column positions, with blanked text as spaces.
         */
        fun stripLine(line: String): String {
            val out = StringBuilder(line.length)
            var i = 0
            while (i < line.length) {
                val c = line[i]
                val next = if (i + 1 < line.length) line[i + 1] else '\u0000'
                val next2 = if (i + 2 < line.length) line[i + 2] else '\u0000'

                when (mode) {
                    Mode.CODE -> {
                        when {
                            // Comments are checked first, and a triple quote before a single one,
                            // so `"""` opens a raw string instead of reading as an empty string
                            // followed by a quote.
                            c == '/' && next == '*' -> {
                                mode = Mode.BLOCK_COMMENT
                                out.append("  ")
                                i += 2
                            }
                            // The rest of the line becomes spaces while the mode stays CODE, so
                            // the next line starts in code.
                            c == '/' && next == '/' -> {
                                // rest of line is comment
                                for (j in i until line.length) out.append(' ')
                                i = line.length
                            }
                            c == '"' && next == '"' && next2 == '"' -> {
                                mode = Mode.RAW_STRING
                                out.append("   ")
                                i += 3
                            }
                            c == '"' -> {
                                mode = Mode.STRING
                                out.append(' ')
                                i++
                            }
                            c == '\'' -> {
                                mode = Mode.CHAR
                                out.append(' ')
                                i++
                            }
                            else -> {
                                out.append(c)
                                i++
                            }
                        }
                    }
                    Mode.STRING -> {
                        when {
                            // An escape consumes the backslash and the next character together, so
                            // `\"` does not end the string; a backslash that is the last character
                            // on the line falls to the else branch.
                            c == '\\' && i + 1 < line.length -> { out.append("  "); i += 2 }
                            // Switches to CODE so the code inside the interpolation is copied and
                            // its braces tracked, and remembers to resume in a regular string.
                            c == '$' && next == '{' -> { interpDepth = 1; mode = Mode.CODE; resumeFromInterp = Mode.STRING; out.append("  "); i += 2 }
                            c == '"' -> { mode = Mode.CODE; out.append(' '); i++ }
                            else -> { out.append(' '); i++ }
                        }
                    }
                    Mode.RAW_STRING -> {
                        when {
                            // Raw strings have no escapes; only `${` or a closing triple quote
                            // leaves this mode.
                            c == '$' && next == '{' -> { interpDepth = 1; mode = Mode.CODE; resumeFromInterp = Mode.RAW_STRING; out.append("  "); i += 2 }
                            c == '"' && next == '"' && next2 == '"' -> { mode = Mode.CODE; out.append("   "); i += 3 }
                            else -> { out.append(' '); i++ }
                        }
                    }
                    // Example: `'{'` becomes three spaces, because the quotes switch the mode and
                    // the brace is blanked inside CHAR.
                    Mode.CHAR -> {
                        when {
                            c == '\\' && i + 1 < line.length -> { out.append("  "); i += 2 }
                            c == '\'' -> { mode = Mode.CODE; out.append(' '); i++ }
                            else -> { out.append(' '); i++ }
                        }
                    }
                    Mode.BLOCK_COMMENT -> {
                        if (c == '*' && next == '/') {
                            mode = Mode.CODE; out.append("  "); i += 2
                        } else {
                            out.append(' '); i++
                        }
                    }
                }

                // String interpolation depth tracking
                if (interpDepth > 0 && mode == Mode.CODE) {
                    // Every branch appends at least one character, so the last output character is
                    // the one this step produced; the `${` itself is written as spaces, so only
                    // braces inside the interpolation change the depth. Example: in `"a${b}c"`, b
                    // is copied, then `}` drops the depth to 0 and returns to STRING, so c and the
                    // closing quote are blanked.
                    when (out.lastOrNull()) {
                        '{' -> { interpDepth++ }
                        '}' -> { interpDepth--; if (interpDepth == 0) mode = resumeFromInterp }
                    }
                }
            }
            return out.toString()
        }

        // Where to resume after a `${ ... }` closes
        private var resumeFromInterp = Mode.STRING
    }
}
