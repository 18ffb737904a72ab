/*
 * Flags a constrained box as compact when its max width falls below a breakpoint.
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A width of exactly 600.dp is not compact.
 */
val DefaultCompactBreakpoint: Dp = 600.dp

@Composable
fun BoxWithConstraintsScope.rememberIsCompact(
    breakpoint: Dp = DefaultCompactBreakpoint,
): Boolean =
    maxWidth < breakpoint
