package com.seldaro.ai.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Accessor for the theme tokens. Colors and type are read from composition
 * locals; spacing, radius and motion are fixed objects.
 *
 *     AiTheme.colors
 *     AiTheme.type
 *     AiTheme.spacing.md          // 12.dp
 *     AiTheme.radius.md           // 8.dp
 *     AiTheme.motion
 */
object AiTheme {

    val colors: AiColors
        @Composable @ReadOnlyComposable
        get() = LocalAiColors.current

    val type: AiTypeScale
        @Composable @ReadOnlyComposable
        get() = LocalAiType.current

    val spacing: AiSpacing
        get() = AiSpacing

    val radius: AiRadius
        get() = AiRadius

    val motion: AiMotion
        get() = AiMotion
}
