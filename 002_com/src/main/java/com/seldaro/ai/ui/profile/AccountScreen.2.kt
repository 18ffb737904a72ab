package com.seldaro.ai.ui.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.theme.AiTheme

@Composable
private fun WorkspaceCard(
    state: AccountScreenState,
    onSwitchWorkspacePressed: () -> Unit,
    onCreateWorkspacePressed: () -> Unit,
) {
    // Collecting here recomposes the card whenever myBusiness emits, so the content always gets
    // the latest value rather than the flow.
    val business by state.myBusiness.collectAsState()
    SectionCard {
        workspaceCardContent(
            onSwitchWorkspacePressed = onSwitchWorkspacePressed,
            onCreateWorkspacePressed = onCreateWorkspacePressed,
            business = business,
        )
    }
}

@Composable
private fun PrivacyCard(state: AccountScreenState, snackbarHost: SnackbarHostState) {
    SectionCard {
        privacyCardContent(state = state, snackbarHost = snackbarHost)
    }
}

// Privacy setting shown without a toggle; its status is always "Off".
@Composable
private fun ReadOnlyPrivacyRow(label: String, description: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the label and description text carry the
        // meaning for screen readers.
        Icon(
            Icons.Default.Info, null,
            tint = AiTheme.colors.textSecondary,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.size(10.dp))
        // The weight lets the text column take only the width left over, so the "Off" label stays
        // at the row's end instead of being pushed out by long descriptions.
        Column(modifier = Modifier.weight(1f)) {
            Text(label, style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary)
            Text(description, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
        }
        Text("Off", style = AiTheme.type.caption, color = AiTheme.colors.textTertiary)
    }
}
