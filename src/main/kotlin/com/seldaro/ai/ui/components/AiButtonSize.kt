/*
 * Sizing presets for buttons, each pairing a fixed height with its side padding.
 */
package com.seldaro.ai.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Heights and side padding of the [AiButtonCore] variants. */
enum class AiButtonSize(val height: Dp, val hPad: Dp) {
    Default(36.dp, 14.dp),
    Sm(32.dp, 12.dp),
    Compact(28.dp, 10.dp),
}
