/*
 * Fixed dp spacing steps, each a multiple of four, reached through AiTheme.spacing.
 */
package com.seldaro.ai.ui.theme

import androidx.compose.ui.unit.dp

/** 4pt grid spacing steps. */
object AiSpacing {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
    val xxl = 32.dp
}
