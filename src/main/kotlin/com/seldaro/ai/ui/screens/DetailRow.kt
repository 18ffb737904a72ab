/*
 * Lays out a single key–value line for detail listings, taking every colour and text style from
 * AiTheme. The icon, a spacer, the label and the value sit in one vertically centred Row.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

// Draws one labelled row with an icon, a muted label and a bold value.
@Composable
internal fun DetailRow(label: String, value: String, icon: ImageVector) {
    // The Row has no width or weight settings, so it is only as wide as its content.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The label doubles as the icon's content description, so screen readers announce it; the
        // icon stays a fixed 16dp whatever the text size.
        Icon(icon, label, modifier = Modifier.size(16.dp), tint = AiTheme.colors.textTertiary)
        Spacer(Modifier.width(AiSpacing.sm))
        // The trailing ": " separates label from value, since no spacer sits between the two
        // texts.
        Text("$label: ", color = AiTheme.colors.textSecondary, style = AiTheme.type.body)
        // No maxLines is set on the value, so a long value is not cut with an ellipsis here.
        Text(value, color = AiTheme.colors.textPrimary, style = AiTheme.type.bodyStrong)
    }
}
