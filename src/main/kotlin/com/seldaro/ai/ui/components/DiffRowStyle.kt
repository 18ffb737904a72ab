package com.seldaro.ai.ui.components

import androidx.compose.ui.graphics.Color

/** Presentation mapping for a diff row: prefix marker + tinted background. */
internal data class DiffRowStyle(val bg: Color, val marker: String, val markerColor: Color, val text: String)
