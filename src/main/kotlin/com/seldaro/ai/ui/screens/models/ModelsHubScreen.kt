/*
 * Builds the Models page: a header with a refresh action, then either a card saying on-device
 * models are unavailable or Browse and Installed tabs. A licence dialog is drawn on top for the
 * view model's queue of pending gates. ModelCatalogViewModel supplies the installed list and the
 * gate queue, and it receives refresh, remove, accept and decline calls. LocalModelManager is
 * consulted only for whether local models are supported. The Installed tab also shows what an
 * Ollama daemon reports, fetched straight from OllamaProvider.
 */
package com.seldaro.ai.ui.screens.models

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.ai.OllamaProvider
import com.seldaro.ai.engine.LocalModelManager
import com.seldaro.ai.engine.ModelResourcePolicy.formatBytes
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.screens.settings.OnDeviceModelsUnavailableCard
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.ModelCatalogViewModel
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * The Models screen: browse the catalogue and download (through a licence prompt where one is
 * needed), and the installed models with Remove, beside the models an Ollama daemon serves.
 */
@Composable
fun ModelsHubScreen(modifier: Modifier = Modifier) {
    val vm = koinViewModel<ModelCatalogViewModel>()
    val manager = koinInject<LocalModelManager>()
    val gates by vm.licenseGates.collectAsState()
    // Keyed on the view model, so the installed list refreshes once when the screen enters
    // composition, not on every recomposition.
    LaunchedEffect(vm) { vm.refreshInstalled() }
    // Saveable, so the chosen tab survives state restoration. 0 is Browse and any other value
    // shows Installed.
    var tab by rememberSaveable { mutableStateOf(0) }

    Column(modifier.fillMaxSize().padding(AiSpacing.xl), verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        PageHeader(
            title = "Models",
            subtitle = "Install and manage local inference models",
            actions = {
                IconButton(onClick = { vm.refreshInstalled() }) {
                    // This icon is the only content, so its contentDescription is the sole
                    // accessible label for the refresh action.
                    Icon(
                        imageVector = Icons.Default.Refresh,
                        contentDescription = "Refresh status",
                        tint = AiTheme.colors.textSecondary,
                    )
                }
            },
        )
        // Returning from the Column skips the tabs but not the licence dialog, which is composed
        // after and outside the Column.
        if (!manager.isSupported) {
            OnDeviceModelsUnavailableCard()
            return@Column
        }
        PrimaryTabRow(selectedTabIndex = tab) {
            Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("Browse") })
            Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("Installed") })
        }
        when (tab) {
            0 -> CatalogBrowseTab(vm)
            else -> InstalledTab(vm)
        }
    }

    // Only the first gate in the queue is shown; the count tells how many wait behind it.
    gates.firstOrNull()?.let { gate ->
        CuratedLicenseGateDialog(
            gate = gate,
            remaining = gates.size - 1,
            onAccept = { vm.acceptLicense(gate.entry.id) },
            onDismiss = { vm.declineLicense(gate.entry.id) },
        )
    }
}

/**
 * Lists the view model's installed models under a count pill, with each Remove going through
 * vm.remove. The Ollama panel follows in the same scroll.
 */
@Composable
private fun InstalledTab(vm: ModelCatalogViewModel) {
    val installed by vm.installed.collectAsState()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        PanelCard(Modifier.fillMaxWidth(), title = "On this machine", titleTrailing = { StatusPill("${installed.size}", AiStatus.Neutral) }) {
            if (installed.isEmpty()) {
                Text("No models installed yet. Download one from Browse.", style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
            }
            // A divider goes before every model but the first, so dividers only separate rows. A
            // blank display name falls back to the id.
            installed.forEachIndexed { i, model ->
                if (i > 0) HorizontalDivider(color = AiTheme.colors.borderSubtle)
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(model.displayName.ifBlank { model.id }, style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary)
                        Text("${model.id} · ${formatBytes(model.sizeBytes)}", style = AiTheme.type.codeSmall, color = AiTheme.colors.textTertiary)
                    }
                    GhostButton(text = "Remove", onClick = { vm.remove(model.id) }, size = AiButtonSize.Compact)
                }
            }
        }
        OllamaModelsPanel()
    }
}

// The models the Ollama daemon has pulled; empty with a note when the daemon does not answer.
@Composable
private fun OllamaModelsPanel() {
    val ollama = koinInject<OllamaProvider>()
    // Incrementing this counter restarts the effect below, which is how the refresh button
    // re-queries the daemon.
    var reload by remember { mutableStateOf(0) }
    var names by remember { mutableStateOf<List<String>?>(null) }
    LaunchedEffect(reload) {
        // Any failure from listModels becomes null, which the text below reads as the daemon not
        // running. Only the model ids are kept.
        names = runCatching { ollama.listModels().map { it.id } }.getOrNull()
    }
    PanelCard(
        Modifier.fillMaxWidth(),
        title = "Ollama",
        titleTrailing = {
            IconButton(onClick = { reload++ }) {
                // This label differs from the other refresh icon's, so screen readers can tell
                // the two refresh actions apart.
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = "Refresh Ollama models",
                    tint = AiTheme.colors.textSecondary,
                )
            }
        },
    ) {
        val list = names
        // Null and empty lists get a note in caption style; a non-empty list shows one model id
        // per line in code style.
        Text(
            when {
                list == null -> "Ollama is not running."
                list.isEmpty() -> "Ollama is running with no models pulled."
                else -> list.joinToString("\n")
            },
            style = if (list.isNullOrEmpty()) AiTheme.type.caption else AiTheme.type.code,
            color = AiTheme.colors.textSecondary,
        )
    }
}
