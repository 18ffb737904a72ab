/*
 * Turns source text into coloured spans for Compose. A language name picks a keyword set and a
 * comment style, and highlight scans the text once, left to right, into spans that never overlap.
 * rememberHighlightedAnnotatedString then maps each span's token to a SpanStyle from the colour
 * scheme and caches the styled string. detectLanguage strips any directory part, split on either
 * kind of slash, before asking Constants for the name.
 */
package com.seldaro.ai.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import com.seldaro.ai.common.Constants
import com.seldaro.ai.ui.theme.SyntaxColorScheme

/** The roles a highlighted range can take; one colour each in [SyntaxColorScheme]. */
enum class SyntaxToken { COMMENT, STRING, KEYWORD, NUMBER, TYPE, FUNCTION }

/**
 * Only COMMENT adds a font style, italic; every other token sets just its scheme colour.
 */
fun SyntaxToken.toSpanStyle(scheme: SyntaxColorScheme): SpanStyle = when (this) {
    SyntaxToken.COMMENT -> SpanStyle(color = scheme.comment, fontStyle = FontStyle.Italic)
    SyntaxToken.STRING -> SpanStyle(color = scheme.string)
    SyntaxToken.KEYWORD -> SpanStyle(color = scheme.keyword)
    SyntaxToken.NUMBER -> SpanStyle(color = scheme.number)
    SyntaxToken.TYPE -> SpanStyle(color = scheme.type)
    SyntaxToken.FUNCTION -> SpanStyle(color = scheme.function)
}

/** The language name for a file path, as the indexer names it ("text" when unknown). */
fun detectLanguage(path: String): String = Constants.languageForFile(path.substringAfterLast('/').substringAfterLast('\\'))

/**
 * Shared base for the C-family entries below, which add their own words by set union; python, go,
 * rust and shell list all of theirs.
 */
private val C_LIKE = setOf(
    "if", "else", "for", "while", "do", "switch", "case", "default", "break", "continue", "return",
    "try", "catch", "finally", "throw", "new", "this", "super", "true", "false", "null", "class",
    "interface", "enum", "public", "private", "protected", "static", "final", "abstract", "import",
    "package", "void", "const", "extends", "implements", "instanceof",
)

/**
 * Keys are lower case because highlight lowercases the language before the lookup; a language
 * missing here and from HASH_COMMENT_LANGUAGES gets no spans at all.
 */
private val KEYWORDS: Map<String, Set<String>> = mapOf(
    "kotlin" to C_LIKE + setOf(
        "fun", "val", "var", "object", "when", "is", "in", "as", "typealias", "data", "sealed", "open",
        "override", "internal", "suspend", "inline", "companion", "init", "by", "lateinit", "where",
    ),
    "java" to C_LIKE + setOf("int", "long", "boolean", "double", "float", "char", "byte", "short", "synchronized", "var", "record"),
    "javascript" to C_LIKE + setOf("function", "let", "var", "async", "await", "yield", "of", "in", "typeof", "undefined", "export", "from"),
    "typescript" to C_LIKE + setOf("function", "let", "var", "async", "await", "of", "in", "type", "readonly", "export", "from", "as", "any", "number", "string", "boolean"),
    "python" to setOf(
        "def", "class", "if", "elif", "else", "for", "while", "return", "import", "from", "as", "try",
        "except", "finally", "raise", "with", "lambda", "yield", "pass", "break", "continue", "in",
        "is", "not", "and", "or", "None", "True", "False", "async", "await", "global", "nonlocal",
    ),
    "go" to setOf(
        "func", "package", "import", "var", "const", "type", "struct", "interface", "map", "chan", "go",
        "defer", "if", "else", "for", "range", "switch", "case", "default", "return", "break",
        "continue", "select", "nil", "true", "false",
    ),
    "rust" to setOf(
        "fn", "let", "mut", "pub", "struct", "enum", "impl", "trait", "use", "mod", "crate", "self",
        "Self", "if", "else", "match", "for", "while", "loop", "return", "break", "continue", "as",
        "ref", "move", "where", "async", "await", "true", "false", "const", "static", "unsafe",
    ),
    "swift" to C_LIKE + setOf("func", "let", "var", "struct", "protocol", "extension", "guard", "in", "nil", "self", "init", "inout", "async", "await"),
    "c" to C_LIKE + setOf("int", "char", "long", "short", "unsigned", "signed", "struct", "union", "typedef", "sizeof", "#include", "#define"),
    "cpp" to C_LIKE + setOf("int", "char", "long", "auto", "namespace", "template", "typename", "using", "struct", "virtual", "nullptr"),
    "csharp" to C_LIKE + setOf("using", "namespace", "var", "string", "int", "bool", "async", "await", "override", "virtual"),
    "shell" to setOf("if", "then", "else", "elif", "fi", "for", "in", "do", "done", "while", "case", "esac", "function", "return", "export", "local"),
)

private val HASH_COMMENT_LANGUAGES = setOf("python", "shell", "ruby", "yaml", "toml", "properties", "perl", "r", "elixir", "nix", "hcl", "docker", "makefile", "cmake")

/**
 * Decimal with underscores, an optional fraction, an exponent and one suffix letter, so 1_000L or
 * 1.5e3f is a single span.
 */
private val NUMBER = Regex("""\d[\d_]*(\.\d+)?([eE][+-]?\d+)?[fFlLuU]?|0[xX][0-9a-fA-F_]+""")
private val WORD = Regex("""[#A-Za-z_$][A-Za-z0-9_$]*""")

/**
 * Spans for [text] in [language] (a name as from [detectLanguage]); empty when the language is
 * unknown. One left-to-right pass: comments, strings, numbers, then words (keywords, types
 * starting upper-case, and names followed by `(` as functions).
 */
fun highlight(text: String, language: String?): List<HighlightSpan> {
    val lang = language?.lowercase() ?: return emptyList()
    val keywords = KEYWORDS[lang] ?: if (lang in HASH_COMMENT_LANGUAGES) emptySet() else return emptyList()
    val hashComments = lang in HASH_COMMENT_LANGUAGES
    val spans = mutableListOf<HighlightSpan>()
    var i = 0
    while (i < text.length) {
        val c = text[i]
        val end = when {
            // && binds tighter than ||, so this reads (hash language and '#') or (other language
            // and '//'); the comment ends before the newline, which the next step handles.
            hashComments && c == '#' || !hashComments && text.startsWith("//", i) -> {
                lineEnd(text, i).also { spans += HighlightSpan(i, it, SyntaxToken.COMMENT) }
            }
            !hashComments && text.startsWith("/*", i) -> {
                val close = text.indexOf("*/", i + 2)
                (if (close < 0) text.length else close + 2).also { spans += HighlightSpan(i, it, SyntaxToken.COMMENT) }
            }
            c == '"' || c == '\'' || c == '`' -> stringEnd(text, i).also { spans += HighlightSpan(i, it, SyntaxToken.STRING) }
            // A digit always matches NUMBER, so the i + 1 fallback never applies; digits inside a
            // name never reach here because the word branch takes the whole identifier.
            c.isDigit() -> (NUMBER.matchAt(text, i)?.range?.last?.plus(1) ?: i + 1).also {
                spans += HighlightSpan(i, it, SyntaxToken.NUMBER)
            }
            c.isLetter() || c == '_' || c == '$' -> {
                // The branch test accepts any Unicode letter but WORD accepts only ASCII ones, so
                // a non-ASCII letter falls back to a one-character word.
                val wordEnd = WORD.matchAt(text, i)?.range?.last?.plus(1) ?: (i + 1)
                val word = text.substring(i, wordEnd)
                // Order settles ties: 'if(' is KEYWORD, 'Foo(' is FUNCTION, 'Foo' alone is TYPE,
                // and a lower-case non-keyword such as 'bar' gets no span.
                val token = when {
                    word in keywords -> SyntaxToken.KEYWORD
                    text.getOrNull(wordEnd) == '(' -> SyntaxToken.FUNCTION
                    word.first().isUpperCase() -> SyntaxToken.TYPE
                    else -> null
                }
                token?.let { spans += HighlightSpan(i, wordEnd, it) }
                wordEnd
            }
            else -> i + 1
        }
        // Every branch returns an end greater than i, so the loop always advances and spans never
        // overlap.
        i = end
    }
    return spans
}

private fun lineEnd(text: String, from: Int): Int = text.indexOf('\n', from).let { if (it < 0) text.length else it }

/** End (exclusive) of the string literal opening at [from]; an unclosed one ends at the line's end. */
private fun stringEnd(text: String, from: Int): Int {
    // The opening character is one of the three quote kinds and only the same kind closes it, so
    // an apostrophe inside a double-quoted string stays inside.
    val quote = text[from]
    var i = from + 1
    // A backslash skips the character after it, so an escaped quote does not close the string; a
    // newline ends a single- or double-quoted string before the newline, while a backtick string
    // may span lines.
    while (i < text.length) {
        when (text[i]) {
            '\\' -> i++
            quote -> return i + 1
            '\n' -> if (quote != '`') return i
        }
        i++
    }
    return text.length
}

/** [code] with the spans of [highlight] applied, recomputed when the code or language changes. */
@Composable
fun rememberHighlightedAnnotatedString(
    code: String,
    language: String?,
    scheme: SyntaxColorScheme = SyntaxColorScheme.dark,
): AnnotatedString = remember(code, language, scheme) {
    buildAnnotatedString {
        append(code)
        highlight(code, language).forEach { addStyle(it.token.toSpanStyle(scheme), it.start, it.end) }
    }
}
