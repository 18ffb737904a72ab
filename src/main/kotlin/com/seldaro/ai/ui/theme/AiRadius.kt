package com.seldaro.ai.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Every rounded corner used inside the app.
 */
object AiRadius {
    /**
     * Steps are not evenly spaced. They run 4, 6, 8, 10, 12.
     */
    val xs = 4.dp
    val sm = 6.dp
    val md = 8.dp
    val lg = 10.dp
    val xl = 12.dp
    /**
     * Compose clamps a corner to half the shape's smaller side, so 999.dp draws fully round ends.
     */
    val pill = 999.dp
    val hairline = 1.dp
}
