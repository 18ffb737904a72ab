/*
 * Defines one immutable set of named color roles (surfaces, borders, text, accent and five status
 * tones) and provides two ready-made instances, dark and light, in the companion. Callers pick one
 * palette by appearance and read roles by name, so each instance must fill every role. isDark lets
 * code that holds only a palette branch on appearance without comparing colors. @Immutable tells
 * Compose that an instance never changes after construction, so composables given the same
 * instance can skip recomposition. Each status role is built by tone from a single base color.
 */
package com.seldaro.ai.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** Full neutral scale + roles for one appearance. */
@Immutable
data class AiColors(
    val isDark: Boolean,

    // surfaces
    val canvas: Color,
    val panel: Color,
    val panelAlt: Color,
    val raised: Color,
    val hover: Color,

    // borders
    val border: Color,
    val borderSubtle: Color,
    val borderStrong: Color,
    val borderFocus: Color,

    // text
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val textDisabled: Color,

    // action / accent
    val accent: Color,
    val accentHover: Color,
    val onAccent: Color,

    // status
    val success: StatusTone,
    val warning: StatusTone,
    val danger: StatusTone,
    val info: StatusTone,
    val neutral: StatusTone,
) {
    /**
     * Both palettes are built once, when the companion is first used, and then shared; because
     * AiColors is a data class, copy(...) yields a variant without changing them.
     */
    companion object {
        /**
         * Surfaces step from canvas up to raised. hover is white with alpha byte 0x0A (about 4%
         * opacity), so it lightens whatever surface lies beneath. borderFocus and accent hold the
         * same value.
         */
        val dark: AiColors =
            AiColors(
                isDark = true,
                canvas = Color(0xFF0E0F13),
                panel = Color(0xFF14161B),
                panelAlt = Color(0xFF181A20),
                raised = Color(0xFF1C1E25),
                hover = Color(0x0AFFFFFF),
                border = Color(0xFF262932),
                borderSubtle = Color(0xFF1C1E25),
                borderStrong = Color(0xFF343845),
                borderFocus = Color(0xFF6366F1),
                textPrimary = Color(0xFFE6E8EE),
                textSecondary = Color(0xFF9BA1AE),
                textTertiary = Color(0xFF7B8290),
                textDisabled = Color(0xFF4B5260),
                accent = Color(0xFF6366F1),
                accentHover = Color(0xFF818CF8),
                onAccent = Color.White,
                success = tone(Color(0xFF34D399)),
                warning = tone(Color(0xFFFBBF24)),
                danger = tone(Color(0xFFF87171)),
                info = tone(Color(0xFF38BDF8)),
                neutral = tone(Color(0xFF9BA1AE)),
            )

        /**
         * Mirrors dark role for role, but hover is black at the same alpha, so it darkens instead.
         * panel and raised share one value here.
         */
        val light: AiColors =
            AiColors(
                isDark = false,
                canvas = Color(0xFFFAFAFB),
                panel = Color(0xFFFFFFFF),
                panelAlt = Color(0xFFF4F5F7),
                raised = Color(0xFFFFFFFF),
                hover = Color(0x0A000000),
                border = Color(0xFFE4E5EA),
                borderSubtle = Color(0xFFEEEFF2),
                borderStrong = Color(0xFFD2D4DC),
                borderFocus = Color(0xFF4F46E5),
                textPrimary = Color(0xFF17181C),
                textSecondary = Color(0xFF5B616E),
                textTertiary = Color(0xFF646B77),
                textDisabled = Color(0xFFB0B4BE),
                accent = Color(0xFF4F46E5),
                accentHover = Color(0xFF4338CA),
                onAccent = Color.White,
                success = tone(Color(0xFF047857)),
                warning = tone(Color(0xFF92400E)),
                danger = tone(Color(0xFFB91C1C)),
                info = tone(Color(0xFF0369A1)),
                neutral = tone(Color(0xFF525866)),
            )
    }
}
