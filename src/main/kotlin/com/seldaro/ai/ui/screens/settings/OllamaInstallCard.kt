package com.seldaro.ai.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import com.seldaro.ai.ai.OllamaProvider
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import org.koin.compose.koinInject

/**
 * Whether the Ollama daemon answers at its base URL (`ollama_base_url`, default localhost), with a
 * re-check and, while it does not answer, where to get it.
 */
@Composable
fun OllamaInstallCard(modifier: Modifier = Modifier) {
    val ollama = koinInject<OllamaProvider>()
    val credentials = koinInject<CredentialStorage>()
    val baseUrl = credentials.get("ollama_base_url") ?: "http://localhost:11434"
    var check by remember { mutableStateOf(0) }
    var running by remember { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(check) {
        running = null
        running = ollama.isAvailable()
    }
    val uriHandler = LocalUriHandler.current
    PanelCard(
        modifier = modifier.fillMaxWidth(),
        title = "Ollama",
        titleTrailing = {
            when (running) {
                null -> StatusPill("Checking…", AiStatus.Info, pulse = true)
                true -> StatusPill("Running", AiStatus.Success)
                false -> StatusPill("Not running", AiStatus.Warning)
            }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            Text(
                text = if (running == false) {
                    "No Ollama daemon answers at $baseUrl. Install Ollama and start it to run open models locally."
                } else {
                    "Local models served by Ollama at $baseUrl. No API key needed."
                },
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
            )
            if (running == false) {
                GhostButton(text = "Get Ollama", onClick = { runCatching { uriHandler.openUri("https://ollama.com/download") } }, size = AiButtonSize.Compact)
            }
            GhostButton(text = "Check again", onClick = { check++ }, size = AiButtonSize.Compact)
        }
    }
}
