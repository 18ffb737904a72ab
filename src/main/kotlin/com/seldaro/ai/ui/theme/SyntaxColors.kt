/*
 * Chooses the dark or light syntax palette from the AI theme's isDark flag and exposes each token
 * colour as a composable getter.
 */
package com.seldaro.ai.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object SyntaxColors {
    @Composable
    fun current(): SyntaxColorScheme =
        if (AiTheme.colors.isDark) SyntaxColorScheme.dark else SyntaxColorScheme.light

    /**
     * Each getter resolves the whole scheme again per call and returns one field of it.
     */
    @Composable fun comment(): Color = current().comment
    @Composable fun string(): Color = current().string
    @Composable fun keyword(): Color = current().keyword
    @Composable fun number(): Color = current().number
    @Composable fun type(): Color = current().type
    @Composable fun function(): Color = current().function
}
