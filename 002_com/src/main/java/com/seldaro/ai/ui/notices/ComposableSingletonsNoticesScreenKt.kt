/*
 * Keeps one composable lambda in an object so every caller reuses the same instance; it draws the
 * auto-mirrored back arrow labelled "Back" in the theme's secondary text color.
 */
package com.seldaro.ai.ui.notices

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.seldaro.ai.ui.theme.AiTheme

object `ComposableSingletons$NoticesScreenKt` {
    // Back-arrow icon used by the notices screen's top bar.
    internal val `lambda$562399393`: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            "Back",
            tint = AiTheme.colors.textSecondary
        )
    }
}
