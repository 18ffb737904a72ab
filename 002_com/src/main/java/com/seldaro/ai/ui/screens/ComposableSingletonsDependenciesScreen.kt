/*
 * Keeps the "All" label, drawn in the theme's caption style, as one composable lambda instance
 * created once and shared by every use.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import com.seldaro.ai.ui.theme.AiTheme

internal object `ComposableSingletons$DependenciesScreenKt` {
    internal val `lambda$-992122270` = composableLambdaInstance(
        key     = -992122270,
        tracked = false,
        block   = @Composable { Text("All", style = AiTheme.type.caption) }
    )
}
