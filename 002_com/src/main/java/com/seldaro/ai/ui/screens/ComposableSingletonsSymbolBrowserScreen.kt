package com.seldaro.ai.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable content lambda used by [SymbolBrowserScreen].
 */
internal val symbolBrowserAllProjectsLabel = @Composable {
    // As a top-level val, this lambda is created once and shared by every caller.
    Text("All projects")
}
