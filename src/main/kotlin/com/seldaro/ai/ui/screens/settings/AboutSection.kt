/*
 * Builds four settings panels as Compose cards: telemetry opt-in, team knowledge sync, semantic
 * embeddings, and an about block with version, language and training-data details. Each toggle
 * panel pairs a SettingToggleRow with a caption whose wording and colour follow the same on/off
 * value, so the caption and switch never disagree. The toggles keep their state in two ways.
 * Telemetry observes a flow, while sync and embeddings hold remembered local state seeded once and
 * write each change straight back to their service or Settings store. The about panel only
 * displays data, except for one row that invokes the caller's notices callback.
 */
package com.seldaro.ai.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.russhwolf.settings.Settings
import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.ai.SeldaroModelInfo
import com.seldaro.ai.common.Constants
import com.seldaro.ai.knowledge.KnowledgeSyncService
import com.seldaro.ai.telemetry.Telemetry
import com.seldaro.ai.ui.components.KeyValueRow
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ui.component.premium.seldaroPress

@Composable
fun TelemetrySection(
    telemetry: Telemetry,
    modifier: Modifier = Modifier,
) {
    // Collecting the flow as state re-renders the switch whenever the stored value changes,
    // including changes made off this screen. The toggle only calls set and depends on the flow to
    // deliver the new value back into checked.
    val enabled by TelemetryToggle.enabledFlow(telemetry).collectAsState()
    PanelCard(modifier = modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            SettingToggleRow(
                title = "Share anonymous usage stats",
                description = "Helps us prioritise features. No code, paths, or filenames — only event names and a random install ID.",
                checked = enabled,
                onCheckedChange = { TelemetryToggle.set(telemetry, it) },
            )
            // Uses the same enabled value as the switch: success colour when on, secondary text
            // colour when off.
            Text(
                text = if (enabled) "Telemetry is on. You can opt out anytime." else "Telemetry is off. Nothing is sent.",
                style = AiTheme.type.caption,
                color = if (enabled) AiTheme.colors.success.fg else AiTheme.colors.textSecondary,
            )
        }
    }
}

@Composable
fun TeamKnowledgeSyncSection(
    syncService: KnowledgeSyncService,
    modifier: Modifier = Modifier,
) {
    // Read from the service only on first composition. After that this local state drives the
    // panel, so a change made elsewhere is not picked up while the panel stays composed.
    var enabled by remember { mutableStateOf(syncService.isEnabled()) }
    PanelCard(modifier = modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            // The handler updates local state before persisting, so the switch and caption flip in
            // the same recomposition as the call to setEnabled.
            SettingToggleRow(
                title = "Sync team knowledge",
                description = "Share curated knowledge — recorded decisions, concepts, annotations, and PR " +
                    "rationales — with your workspace, and pull your teammates' entries. Only curated " +
                    "knowledge syncs: never code, file contents, or the raw symbol index. Summaries are " +
                    "redacted for secrets before leaving this machine.",
                checked = enabled,
                onCheckedChange = { on ->
                    enabled = on
                    syncService.setEnabled(on)
                },
            )
            Text(
                text = if (enabled) {
                    "Team sync is on. Curated entries sync ~30s after changes."
                } else {
                    "Team sync is off. Nothing is shared."
                },
                style = AiTheme.type.caption,
                color = if (enabled) AiTheme.colors.success.fg else AiTheme.colors.textSecondary,
            )
        }
    }
}

@Composable
fun SemanticEmbeddingsSection(
    registry: EmbeddingProviderRegistry,
    settings: Settings,
    modifier: Modifier = Modifier,
) {
    // A missing key reads as true, so embeddings count as on until the user switches them off. The
    // toggle below writes the same key, so a typo in either place would split the two.
    var enabled by remember { mutableStateOf(settings.getBoolean("embeddings_enabled", true)) }
    // Registry status is observed as a flow, so the caption below updates as provider detection
    // and index passes progress.
    val status by registry.status.collectAsState()
    PanelCard(modifier = modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            SettingToggleRow(
                title = "Semantic code embeddings",
                description = "After each index pass, embed code chunks with a local model (loaded engine model, " +
                    "or Ollama's nomic-embed-text) to power hybrid meaning-based search. Vectors are computed " +
                    "and stored on this machine only.",
                checked = enabled,
                onCheckedChange = {
                    enabled = it
                    settings.putBoolean("embeddings_enabled", it)
                },
            )
            Text(
                text = when {
                    // Branch order matters here. The disabled message wins even when a provider is
                    // available, so provider details appear only when enabled.
                    !enabled -> "Embeddings are off. Search falls back to text matching."
                    status.available -> {
                        val base = "Provider: ${status.providerId}."
                        // Pass counts are appended only if at least one is non-zero. With 120
                        // embedded and 0 pending the text becomes "Provider: <id>. Last pass: 120
                        // embedded / 0 pending.", while 0 and 0 leaves just the provider sentence.
                        if (status.embeddedChunks > 0 || status.pendingChunks > 0) {
                            "$base Last pass: ${status.embeddedChunks} embedded / ${status.pendingChunks} pending."
                        } else base
                    }
                    else -> "No embedding provider detected — load an engine model, or install Ollama and " +
                        "run `ollama pull nomic-embed-text`."
                },
                style = AiTheme.type.caption,
                color = if (enabled && status.available) AiTheme.colors.success.fg
                else AiTheme.colors.textSecondary,
            )
        }
    }
}

@Composable
fun AboutSection(
    onOpenNotices: () -> Unit,
    modifier: Modifier = Modifier,
) {
    PanelCard(modifier = modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            KeyValueRow("Version", Constants.APP_VERSION, Modifier, true)
            HorizontalDivider(color = AiTheme.colors.borderSubtle)
            // Shows the count of supported extensions, not the extensions themselves.
            KeyValueRow(
                key = "Supported Extensions",
                value = "${Constants.supportedExtensions.size} file types",
            )
            HorizontalDivider(color = AiTheme.colors.borderSubtle)
            Column(
                modifier = Modifier.padding(vertical = AiSpacing.xs),
                verticalArrangement = Arrangement.Top,
            ) {
                // The header shows how many parsed languages there are; the list under it names
                // them.
                Text(
                    text = "Parsed Languages (${Constants.parsedLanguages.size})",
                    color = AiTheme.colors.textSecondary,
                    style = AiTheme.type.body,
                )
                Spacer(Modifier.height(AiSpacing.xs))
                // sorted() gives an alphabetised copy, so the comma-joined list shows in the same
                // order whatever order the collection holds.
                Text(
                    text = Constants.parsedLanguages.sorted().joinToString(", "),
                    color = AiTheme.colors.textTertiary,
                    style = AiTheme.type.caption,
                )
            }
            HorizontalDivider(color = AiTheme.colors.borderSubtle)
            // Row that opens the open-source notices page.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .seldaroPress(onClick = onOpenNotices)
                    .padding(vertical = AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Open Source Licenses", color = AiTheme.colors.textPrimary, style = AiTheme.type.body)
                // The weighted spacer takes all leftover width, pushing "View" to the trailing
                // edge of the row.
                Spacer(Modifier.weight(1f))
                Text("View", color = AiTheme.colors.accent, style = AiTheme.type.bodyStrong)
            }
            HorizontalDivider(color = AiTheme.colors.borderSubtle)

            // List the model's training datasets, each with its licence.
            Column(
                modifier = Modifier.padding(vertical = AiSpacing.xs),
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    text = "Model Training Data",
                    color = AiTheme.colors.textSecondary,
                    style = AiTheme.type.body,
                )
                // The same gap of sm minus 2dp separates the header from the list and follows each
                // dataset, so entries stay evenly spaced.
                Spacer(Modifier.height(AiSpacing.sm - 2.dp))
                // One block per dataset, in the order TRAINING_DATASETS holds them; name and
                // licence share one line separated by a middle dot.
                SeldaroModelInfo.TRAINING_DATASETS.forEach { ds ->
                    Text(
                        text = "${ds.name} · ${ds.license}",
                        color = AiTheme.colors.textPrimary,
                        style = AiTheme.type.caption,
                    )
                    // Notes that are empty or only whitespace are skipped, so no blank caption
                    // line appears.
                    if (ds.note.isNotBlank()) {
                        Text(
                            text = ds.note,
                            color = AiTheme.colors.textTertiary,
                            style = AiTheme.type.caption,
                        )
                    }
                    // This spacer also follows the last entry, leaving the same gap before the
                    // card's bottom edge.
                    Spacer(Modifier.height(AiSpacing.sm - 2.dp))
                }
            }
        }
    }
}
