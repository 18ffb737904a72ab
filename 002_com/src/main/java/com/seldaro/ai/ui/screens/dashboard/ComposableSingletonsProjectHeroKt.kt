/*
 * Provides two ready-made button contents, Search and Ask AI, with one shared layout: an 18dp
 * icon, a 6dp spacer, then a label in the theme's bodyStrong style.
 */
package com.seldaro.ai.ui.screens.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.seldaro.ai.ui.theme.AiTheme

/**
 * The RowScope receiver means these lambdas can only run inside a row-based slot, such as a
 * button's content, which places the icon, spacer and label side by side; as object vals, each is
 * created once and reused.
 */
object ComposableSingletonsProjectHeroKt {
    // Content of the "Search" outlined button.
    internal val `lambda$447490037`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Search, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Search", style = AiTheme.type.bodyStrong)
    }

    // Content of the "Ask AI" filled tonal button.
    internal val `lambda$1542792725`: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Chat, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Ask AI", style = AiTheme.type.bodyStrong)
    }
}
