/*
 * Holds the editor's hint text, which names the Save and Find shortcuts with their Ctrl keys, as
 * one composable lambda created once and shared.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import com.seldaro.ai.ui.theme.AiTheme

internal object `ComposableSingletons$EditorScreenKt` {
    internal val `lambda$-604353837` = composableLambdaInstance(
        key     = -604353837,
        tracked = false,
        block   = @Composable {
            Text(
                "Save (Ctrl+S)  \u00b7  Find (Ctrl+F)",
                color = AiTheme.colors.textTertiary,
                style = AiTheme.type.caption
            )
        }
    )
}
