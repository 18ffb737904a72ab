package com.seldaro.ai.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.theme.AiTheme

@Composable
private fun LineageLinkRow(
    label: String,
    url: String,
    uriHandler: UriHandler,
) {
    // Clickable comes before padding, so the 4dp vertical padding is part of the tap area and the
    // whole row width responds to taps.
    Row(
        // Failures to open the link are ignored.
        modifier = Modifier.fillMaxWidth().clickable { runCatching { uriHandler.openUri(url) } }.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative. With no content description, accessibility services announce
        // only the label text.
        Icon(
            Icons.AutoMirrored.Filled.OpenInNew,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = AiTheme.colors.accent,
        )
        Spacer(Modifier.size(6.dp))
        Text(
            text = label,
            style = AiTheme.type.caption,
            color = AiTheme.colors.accent,
        )
    }
}



@Composable
private fun SectionCard(content: @Composable () -> Unit) {
    // Every section gets full width and 20dp inner padding, so cards line up regardless of their
    // content.
    PanelCard(
        modifier = Modifier.fillMaxWidth(),
        padding = PaddingValues(20.dp),
    ) {
        content()
    }
}

@Composable
private fun SectionTitle(label: String) {
    SectionLabel(text = label)
}
