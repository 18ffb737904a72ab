/*
 * Draws a desktop vertical scrollbar that tracks and drives the given ScrollState.
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * rememberScrollbarAdapter keeps one adapter per scroll state across recompositions.
 */
@Composable
fun VerticalScrollbarSlot(scrollState: ScrollState, modifier: Modifier = Modifier) =
    VerticalScrollbar(rememberScrollbarAdapter(scrollState), modifier)
