/*
 * Builds the single scrollable settings page as a column of section composables, each group under
 * its own label. The settings view model, app view model and platform capabilities come from Koin.
 * The Ollama provider, telemetry and local model manager arrive as optional parameters. Sections
 * that depend on a missing or unsupported service are either hidden or replaced by an
 * "unavailable" card. The danger-zone callbacks at the end act through both view models, combining
 * key clearing, token regeneration and index clearing behind one section.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.russhwolf.settings.Settings
import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.ai.OllamaProvider
import com.seldaro.ai.engine.LocalModelManager
import com.seldaro.ai.knowledge.KnowledgeSyncService
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.PlatformCapabilities
import com.seldaro.ai.telemetry.Telemetry
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.screens.settings.AboutSection
import com.seldaro.ai.ui.screens.settings.AgentSection
import com.seldaro.ai.ui.screens.settings.AuditLogSection
import com.seldaro.ai.ui.screens.settings.AutoDownloadModeSection
import com.seldaro.ai.ui.screens.settings.BillingHistorySection
import com.seldaro.ai.ui.screens.settings.DangerZoneSection
import com.seldaro.ai.ui.screens.settings.DomainPacksSection
import com.seldaro.ai.ui.screens.settings.HttpServerSection
import com.seldaro.ai.ui.screens.settings.LocalModelsSection
import com.seldaro.ai.ui.screens.settings.McpAuthSection
import com.seldaro.ai.ui.screens.settings.McpAuthUnavailableCard
import com.seldaro.ai.ui.screens.settings.McpProtocolVersionSection
import com.seldaro.ai.ui.screens.settings.OllamaInstallCard
import com.seldaro.ai.ui.screens.settings.OnDeviceModelsUnavailableCard
import com.seldaro.ai.ui.screens.settings.OrgPolicySection
import com.seldaro.ai.ui.screens.settings.ProviderKeysSection
import com.seldaro.ai.ui.screens.settings.SemanticEmbeddingsSection
import com.seldaro.ai.ui.screens.settings.SpecialistCoverageCard
import com.seldaro.ai.ui.screens.settings.TeamKnowledgeSyncSection
import com.seldaro.ai.ui.screens.settings.TelemetrySection
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.AppViewModel
import com.seldaro.ai.viewmodel.SettingsViewModel
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * Every service parameter defaults to null. With null telemetry the privacy section simply omits
 * telemetry, and a null localModelManager shows the on-device unavailable card instead of the
 * model sections.
 */
@Composable
fun SettingsScreen(
    modifier: Modifier = Modifier,
    ollamaProvider: OllamaProvider? = null,
    telemetry: Telemetry? = null,
    localModelManager: LocalModelManager? = null,
    onOpenNotices: () -> Unit = {},
) {
    val vm = koinViewModel<SettingsViewModel>()
    val capabilities = koinInject<PlatformCapabilities>()
    val appVm = koinViewModel<AppViewModel>()
    // collectAsState recomposes the screen whenever saveMessage emits. While it holds null, no
    // confirmation text is drawn under the provider keys.
    val keySavedMessage by vm.saveMessage.collectAsState()

    // verticalScroll is applied before padding, so the xl padding sits inside the scrolling
    // content and scrolls along with it rather than framing a fixed viewport.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(AiSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xl),
    ) {
        PageHeader(
            title = "Settings",
            subtitle = "Providers, servers, on-device models, and privacy",
        )

        // ─── AI Providers (Ollama, API keys) ───
        SectionLabel("AI Providers")
        OllamaInstallCard()
        ProviderKeysSection(vm, ollamaProvider)
        // The confirmation appears directly beneath the provider keys section, styled as a success
        // caption.
        keySavedMessage?.let { msg ->
            Text(
                text = msg,
                style = AiTheme.type.caption,
                color = AiTheme.colors.success.fg,
                modifier = Modifier.padding(horizontal = AiSpacing.xs),
            )
        }

        // ─── MCP Authentication ───
        SectionLabel("MCP Authentication")
        // The same hasMcpServer flag also decides whether the Advanced group appears further down,
        // so both MCP-related areas stay consistent.
        if (capabilities.hasMcpServer) {
            McpAuthSection(vm)
        } else {
            McpAuthUnavailableCard()
        }

        // ─── HTTP Server ───
        SectionLabel("HTTP Server")
        HttpServerSection()

        // ─── Agent ───
        SectionLabel("Agent")
        AgentSection()

        // ─── Domain Packs ───
        SectionLabel("Domain Packs")
        DomainPacksSection()

        // ─── Org Policy ───
        OrgPolicySection()

        // ─── Billing History ───
        BillingHistorySection()

        // ─── Audit Log ───
        AuditLogSection()

        // ─── Privacy & Telemetry ───
        SectionLabel("Privacy & Telemetry")
        // Unlike the MCP and on-device groups, telemetry has no fallback card. When it is absent,
        // the label is followed directly by team knowledge sync.
        if (telemetry != null) TelemetrySection(telemetry)
        val knowledgeSync = koinInject<KnowledgeSyncService>()
        TeamKnowledgeSyncSection(knowledgeSync)
        val embeddingRegistry = koinInject<EmbeddingProviderRegistry>()
        // An unsupported registry skips semantic embeddings silently, and Settings is only
        // resolved from Koin when the section is actually shown.
        if (embeddingRegistry.supported) {
            SemanticEmbeddingsSection(embeddingRegistry, koinInject<Settings>())
        }

        // ─── Local Models (gated on LocalModelManager, not MCP server) ───
        SectionLabel("On-Device Models")
        // The null check smart-casts localModelManager so isSupported can be read. The manager
        // must be both present and supported before any of the three model sections are composed.
        if (localModelManager != null && localModelManager.isSupported) {
            LocalModelsSection(localModelManager)
            AutoDownloadModeSection()
            SpecialistCoverageCard()
        } else {
            OnDeviceModelsUnavailableCard()
        }

        // ─── Advanced (server-only) ───
        if (capabilities.hasMcpServer) {
            SectionLabel("Advanced")
            McpProtocolVersionSection()
        }

        // ─── About ───
        SectionLabel("About")
        AboutSection(onOpenNotices)

        // ─── Danger Zone ───
        SectionLabel("Danger Zone")
        // Keyed on appVm, this keeps one lambda instance across recompositions and rebuilds it
        // only if a different AppViewModel is supplied.
        val onClearIndex = remember(appVm) {
            {
                appVm.clearIndex()
                Logger.w("SettingsScreen", "User cleared search index")
            }
        }
        // Keyed on vm, this reset blanks all six provider keys first and then calls saveApiKeys
        // once with "Settings reset". It then regenerates the MCP token even on platforms where
        // hasMcpServer is false.
        val onReset = remember(vm) {
            {
                vm.setOpenAiApiKey("")
                vm.setClaudeApiKey("")
                vm.setGeminiApiKey("")
                vm.setDeepSeekApiKey("")
                vm.setGroqApiKey("")
                vm.setMistralApiKey("")
                vm.saveApiKeys("Settings reset")
                vm.regenerateMcpToken()
                Logger.w("SettingsScreen", "User reset all settings")
            }
        }
        // Only the two callbacks are handed over, so DangerZoneSection decides when each runs and
        // needs no access to either view model.
        DangerZoneSection(onClearIndex, onReset)
    }
}
