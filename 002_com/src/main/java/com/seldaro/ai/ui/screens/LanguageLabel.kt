/*
 * Renders a language name as overline-styled text in a caller-supplied colour, packaged as a
 * parameterless composable lambda so it can be passed wherever such a slot is expected.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Small language label drawn in the language's identity colour.
 */
private class LanguageLabel(
    private val lang: String,
    private val languageIdentity: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The colour comes from the constructor rather than the theme; only the text style and
        // horizontal spacing are theme-driven.
        Text(
            text = lang,
            color = languageIdentity,
            style = AiTheme.type.overline,
            modifier = Modifier.padding(horizontal = AiSpacing.xs, vertical = 1.dp),
        )
    }
}
