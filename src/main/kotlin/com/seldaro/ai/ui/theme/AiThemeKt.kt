@file:JvmName("AiThemeKt")

package com.seldaro.ai.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** Builds a status tone from a foreground color with low-alpha background and border tints. */
internal fun tone(fg: Color): StatusTone =
    StatusTone(fg, fg.copy(alpha = 0.12f), fg.copy(alpha = 0.24f))

/**
 * Composition-wide theme colors; defaults to the dark palette.
 */
val LocalAiColors = staticCompositionLocalOf { AiColors.dark }

/** Composition-wide type scale, provided by SeldaroAITheme. */
val LocalAiType = staticCompositionLocalOf { AiTypeScale() }
