/*
 * Maps each kind of code token (comment, string, keyword, number, type, function) to one color;
 * the companion supplies one fixed dark and one fixed light palette.
 */
package com.seldaro.ai.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Per-theme code-highlighting palette.
 */
data class SyntaxColorScheme(
    val comment: Color,
    val string: Color,
    val keyword: Color,
    val number: Color,
    val type: Color,
    val function: Color,
) {
    /**
     * Both palettes are built once, when the companion is first used, so every caller gets the
     * same shared instances.
     */
    companion object {
        val dark = SyntaxColorScheme(
            comment = Color(0xFF6A9955),
            string = Color(0xFFCE8761),
            keyword = Color(0xFF569CD6),
            number = Color(0xFFB5CEA8),
            type = Color(0xFF4EC9C1),
            function = Color(0xFFDCDCAA),
        )
        val light = SyntaxColorScheme(
            comment = Color(0xFF008000),
            string = Color(0xFFA31414),
            keyword = Color(0xFF0000CC),
            number = Color(0xFF009999),
            type = Color(0xFF297878),
            function = Color(0xFF795E26),
        )
    }
}
