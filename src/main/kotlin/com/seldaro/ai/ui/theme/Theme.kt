/*
 * Turns the AI colour palettes into Material 3 dark and light schemes and installs them through
 * SeldaroAITheme. That composable picks one palette from its darkTheme flag, builds the matching
 * scheme, and nests MaterialTheme inside the base SeldaroTheme. It then provides the palette, a
 * type scale and a minimum interactive size as composition locals for content.
 */
package com.seldaro.ai.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import com.seldaro.ai.platform.platformMinInteractiveSize
import com.seldaro.ui.theme.SeldaroTheme

/**
 * Delegates to SyntaxColors.current(), so it picks syntax colours by the same isDark check.
 */
@Composable
fun currentSyntaxColors(): SyntaxColorScheme = SyntaxColors.current()

/**
 * SeldaroAITheme always passes the palette picked by the same darkTheme flag; the default only
 * matters for direct calls.
 */
private fun aiDarkColorScheme(c: AiColors = AiColors.dark): ColorScheme = darkColorScheme(
    primary = Color(0xFF818CF8),
    onPrimary = Color(0xFF14161B),
    primaryContainer = Color(0xFF2A2D5C),
    onPrimaryContainer = Color(0xFFC7CBFF),
    secondary = c.info.fg,
    onSecondary = Color(0xFF14161B),
    tertiary = c.warning.fg,
    onTertiary = Color(0xFF14161B),
    background = c.canvas,
    onBackground = c.textPrimary,
    surface = c.canvas,
    onSurface = c.textPrimary,
    surfaceVariant = c.panelAlt,
    onSurfaceVariant = c.textSecondary,
    surfaceContainerLowest = Color(0xFF0B0C0F),
    surfaceContainerLow = c.panelAlt,
    surfaceContainer = c.panel,
    surfaceContainerHigh = c.raised,
    surfaceContainerHighest = Color(0xFF232630),
    error = c.danger.fg,
    onError = Color(0xFF14161B),
    errorContainer = c.danger.bg,
    onErrorContainer = c.danger.fg,
    outline = c.border,
    outlineVariant = c.borderSubtle,
)

/**
 * Unlike the dark builder, primary comes from the palette's accent and the on-colours are plain
 * white; the lowest and highest surface containers are fixed values outside the palette.
 */
private fun aiLightColorScheme(c: AiColors = AiColors.light): ColorScheme = lightColorScheme(
    primary = c.accent,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE4E2FD),
    onPrimaryContainer = Color(0xFF1E1B5E),
    secondary = c.info.fg,
    onSecondary = Color.White,
    tertiary = c.warning.fg,
    onTertiary = Color.White,
    background = c.canvas,
    onBackground = c.textPrimary,
    surface = c.canvas,
    onSurface = c.textPrimary,
    surfaceVariant = c.panelAlt,
    onSurfaceVariant = c.textSecondary,
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = c.panelAlt,
    surfaceContainer = c.panel,
    surfaceContainerHigh = c.raised,
    surfaceContainerHighest = Color(0xFFECEDF0),
    error = c.danger.fg,
    onError = Color.White,
    errorContainer = c.danger.bg,
    onErrorContainer = c.danger.fg,
    outline = c.border,
    outlineVariant = c.borderSubtle,
)

/**
 * darkTheme defaults to the system setting and drives the AI palette, the Material scheme and the
 * base SeldaroTheme, so all three stay in step.
 */
@Composable
fun SeldaroAITheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // The palette is chosen once and shared by the Material scheme and LocalAiColors, so Material
    // components and AI widgets read the same colours.
    val aiColors = if (darkTheme) AiColors.dark else AiColors.light
    // Passing aiColors explicitly keeps the scheme tied to the palette provided below.
    val colorScheme = if (darkTheme) aiDarkColorScheme(aiColors) else aiLightColorScheme(aiColors)

    // Layers the AI colour scheme, shapes and type scale on top of the base Seldaro theme.
    SeldaroTheme(darkTheme = darkTheme) {
        // Nested inside SeldaroTheme so these scheme, shape and type values take precedence over
        // the base theme's for content.
        MaterialTheme(colorScheme = colorScheme, shapes = aiMaterialShapes, typography = aiMaterialTypography) {
            // Content sees the chosen palette, a new AiTypeScale and the platform's minimum touch
            // size, which replaces the Material default.
            CompositionLocalProvider(
                LocalAiColors provides aiColors,
                LocalAiType provides AiTypeScale(),
                LocalMinimumInteractiveComponentSize provides platformMinInteractiveSize(),
            ) { content() }
        }
    }
}
