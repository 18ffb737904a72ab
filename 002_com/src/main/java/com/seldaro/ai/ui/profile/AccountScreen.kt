package com.seldaro.ai.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.russhwolf.settings.Settings
import com.seldaro.ai.SeldaroAiIdentity
import com.seldaro.ai.telemetry.Telemetry
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.AppViewModel
import com.seldaro.business.feature.business.repository.BusinessRepository
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * Dependencies come from Koin, so this only works inside a Koin-enabled composition.
 */
@Composable
private fun rememberAccountScreenState(): AccountScreenState {
    val businessRepository: BusinessRepository = koinInject()
    val telemetry: Telemetry = koinInject()
    val settings: Settings = koinInject()
    val appViewModel: AppViewModel = koinViewModel()

    // Rebuilt only when one of the injected dependencies changes.
    return remember(businessRepository, telemetry, settings, appViewModel) {
        // Toggling auto-reindex goes through appViewModel rather than writing to settings here,
        // and the state holds the value read at creation.
        AccountScreenState(
            businessRepository.myBusiness,
            telemetry,
            appViewModel.autoReindexEnabled,
            "~/.seldaro-ai/",
            SeldaroAiIdentity.VERSION_NAME,
            SeldaroAiIdentity.SDK_VERSION,
            settings,
        ) { enabled ->
            appViewModel.setAutoReindexEnabled(enabled)
        }
    }
}

@Composable
private fun AppearanceCard(
    selected: AppAppearance,
    onSelect: (AppAppearance) -> Unit,
) {
    SectionCard {
        // One option per enum entry, in declaration order, labelled with the raw entry name. Only
        // the entry equal to selected is shown as checked.
        AppAppearance.entries.forEach { appearance ->
            AppearanceOption(
                label = appearance.name,
                selected = appearance == selected,
                onClick = { onSelect(appearance) },
            )
        }
    }
}

@Composable
private fun AppearanceOption(label: String, selected: Boolean, onClick: () -> Unit) {
    val colors = AiTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The button gets the same handler as the row, so tapping either the radio or the label
        // selects this option.
        RadioButton(selected = selected, onClick = onClick)
        Spacer(Modifier.size(AiSpacing.sm))
        Text(label, color = colors.textPrimary, style = AiTheme.type.body)
    }
}
