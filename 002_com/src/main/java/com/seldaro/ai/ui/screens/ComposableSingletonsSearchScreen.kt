/*
 * Holds two composable lambdas as top-level values that are built once and reused: a small
 * drop-down arrow and an "All" label in caption style.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.seldaro.ai.ui.theme.AiTheme

/**
 * Shared composable content lambdas used by [SearchScreen].
 */
internal val searchDropDownIcon = @Composable {
    // A null description makes accessibility services skip the arrow as decorative, and 16 dp
    // keeps it compact.
    Icon(
        imageVector = Icons.Default.ArrowDropDown,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
}
internal val searchAllLabel = @Composable {
    Text("All", style = AiTheme.type.caption)
}
