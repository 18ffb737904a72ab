package com.seldaro.ai.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography

/** Material shapes drawn from the [AiRadius] steps, so Material components round like the app's own. */
val aiMaterialShapes: Shapes = Shapes(
    extraSmall = RoundedCornerShape(AiRadius.xs),
    small = RoundedCornerShape(AiRadius.sm),
    medium = RoundedCornerShape(AiRadius.md),
    large = RoundedCornerShape(AiRadius.lg),
    extraLarge = RoundedCornerShape(AiRadius.xl),
)

/** Material typography mapped onto the [AiTypeScale] roles. */
val aiMaterialTypography: Typography = AiTypeScale().let { t ->
    Typography(
        headlineSmall = t.display,
        titleLarge = t.readingTitle,
        titleMedium = t.title,
        titleSmall = t.heading,
        bodyLarge = t.bodyRead,
        bodyMedium = t.body,
        bodySmall = t.caption,
        labelLarge = t.bodyStrong,
        labelMedium = t.bodyStrong.copy(fontSize = t.caption.fontSize),
        labelSmall = t.overline,
    )
}
