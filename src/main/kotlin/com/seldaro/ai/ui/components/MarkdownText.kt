/*
 * Renders a markdown string as Compose UI in two passes. parseMarkdownBlocks walks the text line
 * by line into blocks: fenced code, headings, rules, lists and paragraphs. buildInline then turns
 * the text of each heading, paragraph or list item into an AnnotatedString with code, bold, italic
 * and link spans. MarkdownText caches the block list per text, and MarkdownBlock picks a
 * composable for each block kind, caching inline results per block and colours.
 * splitStreamingMarkdown stands apart: it cuts a growing buffer into a head ending at a paragraph
 * break outside any open fence, and the tail after it.
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Needs at least one space after one to six hashes, so "#Title", "###" and seven hashes all fall
 * through to a paragraph; it is matched against the trimmed line.
 */
private val ATX_HEADING = Regex("^(#{1,6})\\s+(.*)$")
/**
 * Only an unbroken run of one repeated character matches, so "- - -" is not a rule and is later
 * read as a list item with text "- -".
 */
private val HORIZONTAL_RULE = Regex("^(-{3,}|\\*{3,}|_{3,})$")
/**
 * Matched against the untrimmed line; indentation is allowed but ignored, so nested items join the
 * same flat list, and a marker must be followed by whitespace, so "*bold*" at line start stays
 * text.
 */
private val UNORDERED_ITEM = Regex("^\\s*[-*+]\\s+(.+)$")
/**
 * The source number is dropped here; rendering renumbers from 1.
 */
private val ORDERED_ITEM = Regex("^\\s*\\d+[.)]\\s+(.+)$")

@Composable
fun MarkdownText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = AiTheme.type.bodyRead,
) {
    val palette = AiTheme.colors
    val accent = palette.accent
    val codeBg = palette.panel
    // Parsed once per text, not on every recomposition.
    val blocks = remember(text) { parseMarkdownBlocks(text) }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each block is keyed by its position together with its value, so a block that changes at
        // the same index gets fresh remembered state.
        blocks.forEachIndexed { index, block ->
            key(index, block) {
                MarkdownBlock(block, style, accent, codeBg)
            }
        }
    }
}

@Composable
private fun MarkdownBlock(
    block: MdBlock,
    style: TextStyle,
    accent: Color,
    codeBg: Color,
) {
    val palette = AiTheme.colors
    when (block) {
        is MdBlock.Code -> CodeBlock(code = block.code, language = block.lang)

        is MdBlock.Rule -> HorizontalDivider(
            thickness = AiRadius.hairline,
            color = palette.borderSubtle,
        )

        is MdBlock.Heading -> {
            // Keyed on the colours as well as the block, because accent and code background are
            // baked into the spans.
            val annotated = remember(block, accent, codeBg) {
                buildInline(block.text, accent, codeBg)
            }
            Text(
                text = annotated,
                color = palette.textPrimary,
                style = headingStyle(block.level),
            )
        }

        is MdBlock.Paragraph -> {
            val annotated = remember(block, accent, codeBg) {
                buildInline(block.text, accent, codeBg)
            }
            Text(
                text = annotated,
                color = palette.textPrimary,
                style = style,
            )
        }

        is MdBlock.ListBlock -> {
            val items = remember(block, accent, codeBg) {
                block.items.map { buildInline(it, accent, codeBg) }
            }
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                items.forEachIndexed { i, item ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Numbers come from the item's position, so "5. a" followed by "6. b"
                        // renders as "1." and "2.".
                        Text(
                            text = if (block.ordered) "${i + 1}." else "•",
                            color = palette.textSecondary,
                            style = style,
                        )
                        Spacer(Modifier.width(AiSpacing.sm))
                        // The weight gives the item text the width left after the marker, so long
                        // items wrap beside the bullet rather than under it.
                        Text(
                            text = item,
                            modifier = Modifier.weight(1f),
                            color = palette.textPrimary,
                            style = style,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun headingStyle(level: Int): TextStyle = when (level) {
    // Levels 4 to 6 all share bodyStrong.
    1 -> AiTheme.type.readingTitle
    2 -> AiTheme.type.title
    3 -> AiTheme.type.heading
    else -> AiTheme.type.bodyStrong
}

/** Pure markdown block parser. Unknown/malformed input falls back to a paragraph — never throws. */
private fun parseMarkdownBlocks(text: String): List<MdBlock> {
    val lines = text.split("\n")
    val blocks = ArrayList<MdBlock>()
    val para = StringBuilder()
    // A null list means no list is open; listOrdered only has meaning while list is non-null.
    var list: MutableList<String>? = null
    var listOrdered = false

    // Empty lists are dropped, and the open list is always closed.
    fun flushList() {
        val items = list
        if (items != null && items.isNotEmpty()) {
            blocks.add(MdBlock.ListBlock(ordered = listOrdered, items = items.toList()))
        }
        list = null
    }

    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        val trimmed = line.trim()

        // Fenced code block — verbatim, language tag from the info string.
        if (trimmed.startsWith("```")) {
            flushPara(para, blocks)
            flushList()
            // "```kotlin" gives "kotlin"; a bare "```" gives null.
            val lang = trimmed.removePrefix("```").trim().ifEmpty { null }
            val code = StringBuilder()
            i++
            while (i < lines.size && !lines[i].trim().startsWith("```")) {
                if (code.isNotEmpty()) code.append("\n")
                code.append(lines[i])
                i++
            }
            // An unclosed fence runs to the end of the text and is still emitted as a code block.
            if (i < lines.size) i++ // consume closing fence
            blocks.add(MdBlock.Code(code.toString(), lang))
            continue
        }

        // A blank line ends both paragraph and list, so items separated by a blank line become two
        // lists.
        if (trimmed.isEmpty()) {
            flushPara(para, blocks)
            flushList()
            i++
            continue
        }

        // Order of checks is fence, blank, heading, rule, unordered item, ordered item, then
        // paragraph; earlier checks win, so "***" is a rule, not an item.
        val heading = ATX_HEADING.matchEntire(trimmed)
        if (heading != null) {
            flushPara(para, blocks)
            flushList()
            blocks.add(
                MdBlock.Heading(level = heading.groupValues[1].length, text = heading.groupValues[2].trim()),
            )
            i++
            continue
        }

        if (HORIZONTAL_RULE.matches(trimmed)) {
            flushPara(para, blocks)
            flushList()
            blocks.add(MdBlock.Rule)
            i++
            continue
        }

        val ul = UNORDERED_ITEM.matchEntire(line)
        if (ul != null) {
            flushPara(para, blocks)
            // A switch of list kind closes the open list: "- a" then "1. b" yields two separate
            // lists.
            if (list == null || listOrdered) {
                flushList()
                list = mutableListOf()
                listOrdered = false
            }
            // list is non-null here because the branch above creates it whenever it is missing.
            list!!.add(ul.groupValues[1].trim())
            i++
            continue
        }

        val ol = ORDERED_ITEM.matchEntire(line)
        if (ol != null) {
            flushPara(para, blocks)
            if (list == null || !listOrdered) {
                flushList()
                list = mutableListOf()
                listOrdered = true
            }
            list!!.add(ol.groupValues[1].trim())
            i++
            continue
        }

        // Plain text line — accumulate into the current paragraph.
        flushList()
        // Paragraph lines are trimmed and joined with "\n", so single line breaks survive in the
        // rendered text.
        if (para.isNotEmpty()) para.append("\n")
        para.append(trimmed)
        i++
    }
    // Whatever paragraph or list is still open at end of input is emitted last.
    flushPara(para, blocks)
    flushList()
    return blocks
}

/** Pure inline parser: backtick code, **bold**, *italic*, [label](url) links; unmatched markers stay literal. */
private fun buildInline(text: String, accent: Color, codeBg: Color): AnnotatedString =
    buildAnnotatedString { appendInline(this, text, accent, codeBg) }

private fun appendInline(
    builder: AnnotatedString.Builder,
    text: String,
    accent: Color,
    codeBg: Color,
) {
    // Built on every call, including the recursive calls for nested spans.
    val linkStyles = TextLinkStyles(
        style = SpanStyle(color = accent, textDecoration = TextDecoration.Underline),
    )
    val n = text.length
    var i = 0
    while (i < n) {
        // Each branch either consumes a whole span or emits one character and advances by one, so
        // the loop always makes progress.
        when (val c = text[i]) {
            '`' -> {
                // Code span content is appended literally with no nested parsing; "a `b` c" styles
                // only "b", and an unmatched backtick is kept as text.
                val end = text.indexOf('`', i + 1)
                if (end == -1) {
                    builder.append(c)
                    i++
                } else {
                    builder.withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = codeBg)) {
                        append(text.substring(i + 1, end))
                    }
                    i = end + 1
                }
            }

            '[' -> {
                // Uses the first "]" after "[", which must be followed directly by "(": in
                // "[x](u)" closeBracket is 2, closeParen is 5, label "x", url "u"; "[a] b" keeps
                // "[" literal.
                val closeBracket = text.indexOf(']', i + 1)
                val linked = closeBracket != -1 &&
                    closeBracket + 1 < n &&
                    text[closeBracket + 1] == '('
                val closeParen = if (linked) text.indexOf(')', closeBracket + 2) else -1
                if (closeParen == -1) {
                    builder.append(c)
                    i++
                } else {
                    val label = text.substring(i + 1, closeBracket)
                    val url = text.substring(closeBracket + 2, closeParen)
                    // The label is parsed again, so it may carry bold or code; the url is used
                    // verbatim.
                    builder.withLink(LinkAnnotation.Url(url, linkStyles)) {
                        appendInline(this, label, accent, codeBg)
                    }
                    i = closeParen + 1
                }
            }

            '*', '_' -> {
                // "**b**" gives marker "**", start 2, and end is the next "**" at or after index
                // 2.
                val double = i + 1 < n && text[i + 1] == c
                val marker = if (double) "$c$c" else "$c"
                val start = i + marker.length
                val end = if (start > n) -1 else text.indexOf(marker, start)
                // An empty span such as "****" or "__" stays literal: only the first marker
                // character is emitted and scanning resumes at the next one.
                // An underscore preceded by a letter or digit sits inside a word and stays literal.
                val intraword = c == '_' && i > 0 && text[i - 1].isLetterOrDigit()
                if (intraword || end == -1 || end == start) {
                    builder.append(c)
                    i++
                } else {
                    // Doubled markers mean semibold and single ones italic; the inner text is
                    // parsed again, so spans nest.
                    val style = if (double) {
                        SpanStyle(fontWeight = FontWeight.SemiBold)
                    } else {
                        SpanStyle(fontStyle = FontStyle.Italic)
                    }
                    builder.withStyle(style) { appendInline(this, text.substring(start, end), accent, codeBg) }
                    // Resumes after the closing marker.
                    i = end + marker.length
                }
            }

            else -> {
                builder.append(c)
                i++
            }
        }
    }
}

/**
 * Split a streaming buffer at the last paragraph boundary that sits outside an open ``` fence.
 * Returns the text up to and including that boundary, and the remaining tail; with no such
 * boundary the first part is empty. An odd fence count means the boundary lies inside a code
 * block, so the search keeps walking backwards.
 */
fun splitStreamingMarkdown(text: String): Pair<String, String> {
    // For "a\n\nb" the boundary is 1, giving head "a\n\n" and tail "b".
    var boundary = text.lastIndexOf("\n\n")
    while (boundary >= 0) {
        val head = text.substring(0, boundary + 2)
        // An even fence count in the head means every fence before the boundary is closed.
        if (fenceCount(head) % 2 == 0) {
            return head to text.substring(boundary + 2)
        }
        // Searching from boundary - 1 also finds an overlapping pair in a run such as "\n\n\n";
        // for "```\nx\n\ny" the only boundary has one fence before it, so the result is an empty
        // head and the whole text.
        boundary = if (boundary == 0) -1 else text.lastIndexOf("\n\n", boundary - 1)
    }
    return "" to text
}

/**
 * Counts lines the same way the block parser spots fences: any line starting with ``` after
 * trimming, with or without a language tag.
 */
private fun fenceCount(text: String): Int =
    text.split("\n").count { it.trim().startsWith("```") }

/**
 * A blank buffer emits nothing, but the buffer is always cleared.
 */
private fun flushPara(para: StringBuilder, blocks: MutableList<MdBlock>) {
    if (para.isNotBlank()) blocks.add(MdBlock.Paragraph(para.toString().trim()))
    para.setLength(0)
}
