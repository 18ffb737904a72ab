/*
 * Supplies the brand's two-stop horizontal gradient, either at full strength or as a faint
 * translucent wash.
 */
package com.seldaro.ai.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Brand gradient brushes. */
object AiGradients {
    val brandStart: Color = Color(0xFF4F46E5)
    val brandEnd: Color = Color(0xFF22D3EE)

    fun brand(): Brush = Brush.horizontalGradient(listOf(brandStart, brandEnd))

    /**
     * alpha applies to both stops; a new Brush is built on each call.
     */
    fun brandWash(alpha: Float = 0.10f): Brush =
        Brush.horizontalGradient(listOf(brandStart.copy(alpha = alpha), brandEnd.copy(alpha = alpha)))
}
