package com.seldaro.ai.ui.screens.models

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.seldaro.ai.ui.theme.AiTheme

/**
 * A single lambda instance, created once and shared by every caller.
 */
private val catalogBrowseTabAll: @Composable () -> Unit = { Text("All", style = AiTheme.type.caption) }
