/*
 * Holds the settings sections for on-device models. There is an installed-model list read from
 * LocalModelManager, a Tiny Stack download card, a table of which specialist serves each task, and
 * a fallback card for builds without local inference. The installed list refreshes itself by
 * bumping a reload counter after each removal. The Tiny Stack card and the coverage table both
 * follow ModelDownloadController's installed flow, so a finished download updates both. Licence
 * prompts for the Tiny Stack go through CuratedLicenseGateHost with that same controller.
 */
package com.seldaro.ai.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ai.LocalModelCatalog
import com.seldaro.ai.ai.LocalSpecialistRouter
import com.seldaro.ai.ai.ModelTask
import com.seldaro.ai.engine.LocalModelInfo
import com.seldaro.ai.engine.LocalModelManager
import com.seldaro.ai.engine.ModelDownloadController
import com.seldaro.ai.engine.ModelResourcePolicy.formatBytes
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.KeyValueRow
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.screens.models.CuratedLicenseGateHost
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** The models installed on this machine, each with its size and a Remove action. */
@Composable
fun LocalModelsSection(manager: LocalModelManager, modifier: Modifier = Modifier) {
    // Bumping reload restarts the loading effect, which re-reads the installed models.
    var reload by remember { mutableStateOf(0) }
    // Null means the first read has not finished; every later assignment is a list.
    var models by remember { mutableStateOf<List<LocalModelInfo>?>(null) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(manager, reload) {
        // A failed read becomes an empty list, so it shows the same message as having no models.
        models = runCatching { manager.installedModels() }.getOrDefault(emptyList())
    }
    PanelCard(modifier = modifier.fillMaxWidth(), title = "Installed models") {
        val list = models
        when {
            list == null -> Text("Reading the models folder…", style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
            list.isEmpty() -> Text(
                "No models installed yet. Browse the catalogue under Models to download one.",
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
            )
            else -> Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                list.forEachIndexed { i, model ->
                    if (i > 0) HorizontalDivider(color = AiTheme.colors.borderSubtle)
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(model.displayName.ifBlank { model.id }, style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary)
                            Text("${model.id} · ${formatBytes(model.sizeBytes)}", style = AiTheme.type.codeSmall, color = AiTheme.colors.textTertiary)
                        }
                        // A model whose isReady is false is still listed with its size and can be
                        // removed, but it is marked Incomplete.
                        if (!model.isReady) StatusPill("Incomplete", AiStatus.Warning)
                        // Removal failures are swallowed and reload is bumped either way. The list
                        // is therefore re-read after every attempt and shows whatever the manager
                        // then reports.
                        GhostButton(
                            text = "Remove",
                            onClick = { scope.launch { runCatching { manager.remove(model.id) }; reload++ } },
                            size = AiButtonSize.Compact,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Downloads the Tiny Stack, the catalogue's small specialists, in the background; models whose
 * licence needs acceptance ask for it first.
 */
@Composable
fun AutoDownloadModeSection(modifier: Modifier = Modifier) {
    val controller = koinInject<ModelDownloadController>()
    val installed by controller.installed.collectAsState()
    val stack = LocalModelCatalog.TINY_STACK
    // Counts catalogue entries whose id is in the installed set. With 2 of 3 present the pill
    // reads 2 / 3 installed in neutral style; it turns to success only when every entry is
    // present.
    val have = stack.count { it.id in installed }
    PanelCard(
        modifier = modifier.fillMaxWidth(),
        title = "Tiny Stack",
        titleTrailing = { StatusPill("$have / ${stack.size} installed", if (have == stack.size) AiStatus.Success else AiStatus.Neutral) },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            Text(
                "${stack.size} small on-device specialists (${formatBytes(LocalModelCatalog.tinyStackTotalBytes)}) " +
                    "downloaded in the background. Models whose licence needs your acceptance ask first.",
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
            )
            // The button disappears once the whole stack is installed. installTinyStack is called
            // straight from onClick, so it is not a suspend call, and the card learns of progress
            // only through the installed flow.
            if (have < stack.size) {
                SecondaryButton(text = "Download the Tiny Stack", onClick = { controller.installTinyStack() }, leadingIcon = Icons.Default.Download)
            }
        }
    }
    // Composed after the card rather than inside it, and given the same controller whose downloads
    // may need licence acceptance.
    CuratedLicenseGateHost(controller)
}

/** Which installed on-device model answers each task, as the specialist router picks it. */
@Composable
fun SpecialistCoverageCard(modifier: Modifier = Modifier) {
    val router = koinInject<LocalSpecialistRouter>()
    val installed by koinInject<ModelDownloadController>().installed.collectAsState()
    PanelCard(modifier = modifier.fillMaxWidth(), title = "Specialist coverage") {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
            // Every task gets a row, reading none installed when the router has no specialist. The
            // task name is lowercased and its first letter capitalised, so an entry named ABC
            // reads Abc.
            ModelTask.entries.forEach { task ->
                // Keyed on the installed set so a finished download updates the row.
                val specialist = remember(installed, task) { router.specialistFor(task) }
                KeyValueRow(
                    key = task.name.lowercase().replaceFirstChar { it.uppercase() },
                    value = specialist?.displayName ?: "none installed",
                    valueColor = if (specialist == null) AiTheme.colors.textTertiary else AiTheme.colors.textPrimary,
                )
            }
        }
    }
}

/** Shown in place of the on-device model sections on a build with no local inference engine. */
@Composable
fun OnDeviceModelsUnavailableCard(modifier: Modifier = Modifier) {
    // No title is passed, so the icon row below serves as the card's heading.
    PanelCard(modifier = modifier.fillMaxWidth()) {
        // Heading row, explanation and button are spaced evenly by AiSpacing.sm.
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            // The icon-to-heading gap is AiSpacing.md minus 2dp, a little tighter than the standard
            // md gap.
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.md - 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Decorative: the heading beside it already says what it means.
                Icon(
                    imageVector = Icons.Default.Download,
                    contentDescription = null,
                    tint = AiTheme.colors.textSecondary,
                )
                Text(
                    "Local models don't run on this device",
                    color = AiTheme.colors.textPrimary,
                    style = AiTheme.type.heading,
                )
            }
            Text(
                "This build has no on-device inference engine, so there's nothing to download " +
                    "or run here. Add a cloud provider in Settings to chat now, or install the " +
                    "Lumen AI desktop app to run local models fully offline.",
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.body,
            )
            // A composition local cannot be read inside onClick, so the handler is read here.
            val uri = LocalUriHandler.current
            // The link opens through the platform URI handler read just above.
            SecondaryButton(
                text = "Download the desktop app",
                onClick = { uri.openUri("https://ai.desktop-app.example/download/") },
            )
        }
    }
}
