/*
 * Checks highlight on a line of Kotlin, with the language that detectLanguage picks from a .kt
 * path.
 */
package com.seldaro.ai.util

import kotlin.test.Test
import kotlin.test.assertEquals

class SyntaxHighlighterTest {
    @Test
    fun marksKeywordsStringsAndCommentsOfTheDetectedLanguage() {
        val code = "val s = \"fun\" // done"
        val spans = highlight(code, detectLanguage("src/Main.kt"))
        // Spans are end-exclusive offsets. val covers 0..3, the quoted fun covers 8..13 including
        // both quotes, and the comment runs from 14 to the end at 21.
        assertEquals(
            listOf(
                HighlightSpan(0, 3, SyntaxToken.KEYWORD),
                HighlightSpan(8, 13, SyntaxToken.STRING),
                HighlightSpan(14, 21, SyntaxToken.COMMENT),
            ),
            spans,
        )
    }
}
