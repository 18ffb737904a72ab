package com.seldaro.ai.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.seldaro.ai.ai.OllamaProvider
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.SettingsViewModel

private val OPENAI = ProviderSpec("openai", "OpenAI", "OpenAI", Icons.Default.AutoAwesome, "sk-…")
private val CLAUDE = ProviderSpec("claude", "Anthropic Claude", "Claude", Icons.Default.Psychology, "sk-ant-…")
private val GEMINI = ProviderSpec("gemini", "Google Gemini", "Gemini", Icons.Default.Cloud, "AIza…")
private val DEEPSEEK = ProviderSpec("deepseek", "DeepSeek", "DeepSeek", Icons.Default.Search, "sk-…")
private val GROQ = ProviderSpec("groq", "Groq", "Groq", Icons.Default.Speed, "gsk_…")
private val MISTRAL = ProviderSpec("mistral", "Mistral", "Mistral", Icons.Default.Bolt, "API key")

/**
 * One key row per cloud provider. A row's Save writes every key through [SettingsViewModel.saveApiKeys]
 * (a blank key is deleted). [ollamaProvider] needs no key; its daemon is shown by [OllamaInstallCard].
 */
@Composable
fun ProviderKeysSection(vm: SettingsViewModel, ollamaProvider: OllamaProvider?) {
    val openAi by vm.openAiApiKey.collectAsState()
    val claude by vm.claudeApiKey.collectAsState()
    val gemini by vm.geminiApiKey.collectAsState()
    val deepSeek by vm.deepSeekApiKey.collectAsState()
    val groq by vm.groqApiKey.collectAsState()
    val mistral by vm.mistralApiKey.collectAsState()
    val rows = listOf(
        Triple(OPENAI, openAi, vm::setOpenAiApiKey),
        Triple(CLAUDE, claude, vm::setClaudeApiKey),
        Triple(GEMINI, gemini, vm::setGeminiApiKey),
        Triple(DEEPSEEK, deepSeek, vm::setDeepSeekApiKey),
        Triple(GROQ, groq, vm::setGroqApiKey),
        Triple(MISTRAL, mistral, vm::setMistralApiKey),
    )
    PanelCard(
        modifier = Modifier.fillMaxWidth(),
        title = if (ollamaProvider != null) "Cloud providers (Ollama needs no key)" else "Cloud providers",
    ) {
        Column(verticalArrangement = Arrangement.Top) {
            rows.forEachIndexed { i, (spec, key, onChange) ->
                if (i > 0) HorizontalDivider(color = AiTheme.colors.borderSubtle)
                ApiKeyRow(spec = spec, key = key, onKeyChange = onChange, onSave = { vm.saveApiKeys() })
            }
        }
    }
}
