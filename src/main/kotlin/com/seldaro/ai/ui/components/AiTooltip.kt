/*
 * Wraps any content so that a Material 3 plain text tooltip, anchored above it, appears on hover.
 */
package com.seldaro.ai.ui.components

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Shows [text] in a plain tooltip above [content] while the pointer rests on it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AiTooltip(text: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The tooltip state is remembered at each call site, so every AiTooltip shows and hides on its
    // own. The opt-in is required because these Material 3 tooltip APIs are experimental.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above),
        tooltip = { PlainTooltip { Text(text) } },
        state = rememberTooltipState(),
        modifier = modifier,
    ) { content() }
}
