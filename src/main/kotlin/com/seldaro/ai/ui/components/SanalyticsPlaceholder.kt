/*
 * Fills a panel with a centred two-line notice: the analytics feature's name, with a sentence
 * under it giving the reason.
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/** Stands in a panel whose analytics [feature] has no data yet, saying why in [message]. */
@Composable
fun SanalyticsPlaceholder(feature: String, message: String, modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxWidth().padding(vertical = AiSpacing.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
    ) {
        Text(feature, style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary)
        // Capitalises only the first character and always adds a full stop, so "no events yet"
        // shows as "No events yet.".
        Text(message.replaceFirstChar { it.uppercase() } + ".", style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
    }
}
