/*
 * Shared animation timing tokens: three durations, from shortest to longest, plus one easing
 * curve.
 */
package com.seldaro.ai.ui.theme

import androidx.compose.animation.core.CubicBezierEasing

/** Motion tokens: durations and easing. */
object AiMotion {
    const val fast: Int = 120
    const val normal: Int = 180
    const val slow: Int = 240
    val easing: CubicBezierEasing = CubicBezierEasing(0.2f, 0f, 0f, 1f)
}
