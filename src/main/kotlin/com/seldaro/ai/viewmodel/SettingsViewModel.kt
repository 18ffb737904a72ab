/*
 * Holds the Settings screen state as StateFlows, each seeded once when the ViewModel is built,
 * from credential storage, Settings or the MCP credential store, and writes changes back. Provider
 * keys take two steps: the setters change only the in-memory flows, and nothing is stored until
 * saveApiKeys trims and writes all six together. MCP credential actions change the
 * McpClientCredentialStore first, then refreshMcpCredentialState re-reads the token, the revoked
 * marker and the banner. The protocol version and run retention are written to Settings before
 * their flow is updated, so a failing write leaves the flow unchanged.
 */
package com.seldaro.ai.viewmodel

import androidx.lifecycle.ViewModel
import com.russhwolf.settings.Settings
import com.seldaro.ai.agent.AgentRunStore
import com.seldaro.ai.agent.LegacyCredentialBanner
import com.seldaro.ai.agent.McpClientCredentialStore
import com.seldaro.ai.mcp.McpProtocolVersion
import com.seldaro.ai.platform.CredentialStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Backs the Settings screen: provider API keys (edited in memory, written to [credentialStorage]
 * by [saveApiKeys]), the MCP bearer token and its legacy shared credential, the advertised MCP
 * protocol version and the Agent Runs retention.
 */
class SettingsViewModel(
    private val credentialStorage: CredentialStorage,
    private val settings: Settings,
    private val mcpCredentials: McpClientCredentialStore,
) : ViewModel() {

    /**
     * Each key flow is read from storage only here, and a missing key shows as an empty string.
     * After that only the setters change these flows, so a write to storage made elsewhere does
     * not appear in them.
     */
    private val _openAiApiKey = MutableStateFlow(credentialStorage.get(KEY_OPENAI) ?: "")
    val openAiApiKey: StateFlow<String> = _openAiApiKey.asStateFlow()
    private val _claudeApiKey = MutableStateFlow(credentialStorage.get(KEY_CLAUDE) ?: "")
    val claudeApiKey: StateFlow<String> = _claudeApiKey.asStateFlow()
    private val _geminiApiKey = MutableStateFlow(credentialStorage.get(KEY_GEMINI) ?: "")
    val geminiApiKey: StateFlow<String> = _geminiApiKey.asStateFlow()
    private val _deepSeekApiKey = MutableStateFlow(credentialStorage.get(KEY_DEEPSEEK) ?: "")
    val deepSeekApiKey: StateFlow<String> = _deepSeekApiKey.asStateFlow()
    private val _groqApiKey = MutableStateFlow(credentialStorage.get(KEY_GROQ) ?: "")
    val groqApiKey: StateFlow<String> = _groqApiKey.asStateFlow()
    private val _mistralApiKey = MutableStateFlow(credentialStorage.get(KEY_MISTRAL) ?: "")
    val mistralApiKey: StateFlow<String> = _mistralApiKey.asStateFlow()

    /**
     * Only saveApiKeys sets this, so the caption stays hidden until the first save.
     */
    private val _saveMessage = MutableStateFlow<String?>(null)
    /** Confirmation caption under the provider keys; null hides it. */
    val saveMessage: StateFlow<String?> = _saveMessage.asStateFlow()

    /**
     * Null when getMcpBearerToken finds no stored token.
     */
    private val _mcpBearerToken = MutableStateFlow(credentialStorage.getMcpBearerToken())
    val mcpBearerToken: StateFlow<String?> = _mcpBearerToken.asStateFlow()
    /**
     * Starts null even if a legacy credential exists; only refreshMcpCredentialState fills it, so
     * the screen has to call that method before the banner can appear.
     */
    private val _legacyCredentialBanner = MutableStateFlow<LegacyCredentialBanner?>(null)
    val legacyCredentialBanner: StateFlow<LegacyCredentialBanner?> = _legacyCredentialBanner.asStateFlow()
    private val _sharedBearerRevoked = MutableStateFlow(mcpCredentials.sharedBearerRevoked())
    val sharedBearerRevoked: StateFlow<Boolean> = _sharedBearerRevoked.asStateFlow()

    /**
     * The value is stored as the enum name by setMcpProtocolVersion; fromPersisted is passed null
     * when nothing has been saved yet.
     */
    private val _mcpProtocolVersion =
        MutableStateFlow(McpProtocolVersion.fromPersisted(settings.getStringOrNull(KEY_PROTOCOL_VERSION)))
    val mcpProtocolVersion: StateFlow<McpProtocolVersion> = _mcpProtocolVersion.asStateFlow()

    /**
     * Falls back to AgentRunStore.DEFAULT_RETENTION when the setting is absent, and uses
     * AgentRunStore's own setting key so both read the same entry.
     */
    private val _agentRunsRetention = MutableStateFlow(
        settings.getInt(AgentRunStore.SETTING_RETENTION, AgentRunStore.DEFAULT_RETENTION),
    )
    val agentRunsRetention: StateFlow<Int> = _agentRunsRetention.asStateFlow()

    /**
     * These setters touch memory only; an edit is lost unless saveApiKeys runs before the
     * ViewModel is discarded.
     */
    fun setOpenAiApiKey(key: String) { _openAiApiKey.value = key }
    fun setClaudeApiKey(key: String) { _claudeApiKey.value = key }
    fun setGeminiApiKey(key: String) { _geminiApiKey.value = key }
    fun setDeepSeekApiKey(key: String) { _deepSeekApiKey.value = key }
    fun setGroqApiKey(key: String) { _groqApiKey.value = key }
    fun setMistralApiKey(key: String) { _mistralApiKey.value = key }

    /** Writes every provider key to credential storage (a blank key is deleted) and shows [message]. */
    fun saveApiKeys(message: String = "API keys saved") {
        // All six keys are written on every save, not only the edited ones, so a key the user
        // cleared is removed from storage.
        listOf(
            KEY_OPENAI to _openAiApiKey.value,
            KEY_CLAUDE to _claudeApiKey.value,
            KEY_GEMINI to _geminiApiKey.value,
            KEY_DEEPSEEK to _deepSeekApiKey.value,
            KEY_GROQ to _groqApiKey.value,
            KEY_MISTRAL to _mistralApiKey.value,
        ).forEach { (key, value) ->
            val trimmed = value.trim()
            // Trimming comes first, so a key of only spaces counts as blank and is deleted; " sk-1
            // " is stored as "sk-1". The in-memory flow keeps the untrimmed text.
            if (trimmed.isEmpty()) credentialStorage.delete(key) else credentialStorage.set(key, trimmed)
        }
        // Set only after every write has returned, so the caption does not appear if a storage
        // call throws.
        _saveMessage.value = message
    }

    /** Issues a new shared bearer token (this also lifts an earlier revoke). */
    fun regenerateMcpToken() {
        // The store changes first and the flows are read back afterwards, so the screen shows what
        // the store now holds rather than a value worked out here.
        mcpCredentials.rotateSharedToken()
        refreshMcpCredentialState()
    }

    /** Revokes the legacy shared bearer token. */
    fun revokeLegacyMcpCredential() {
        mcpCredentials.revokeLegacy()
        refreshMcpCredentialState()
    }

    /** Re-reads the token, the revoked marker and the legacy credential from storage. */
    fun refreshMcpCredentialState() {
        _mcpBearerToken.value = credentialStorage.getMcpBearerToken()
        _sharedBearerRevoked.value = mcpCredentials.sharedBearerRevoked()
        _legacyCredentialBanner.value = mcpCredentials.legacyBanner()
    }

    fun setMcpProtocolVersion(version: McpProtocolVersion) {
        // Stored by enum name, which fromPersisted reads back the next time the ViewModel is
        // built.
        settings.putString(KEY_PROTOCOL_VERSION, version.name)
        _mcpProtocolVersion.value = version
    }

    /** Keep-last-N for Agent Runs history; 0 keeps everything. */
    fun setAgentRunsRetention(keep: Int) {
        settings.putInt(AgentRunStore.SETTING_RETENTION, keep)
        _agentRunsRetention.value = keep
    }

    companion object {
        /**
         * These are the storage keys that saved provider keys live under; renaming one leaves keys
         * already saved under the old name unread.
         */
        const val KEY_OPENAI = "openai_api_key"
        const val KEY_CLAUDE = "claude_api_key"
        const val KEY_GEMINI = "gemini_api_key"
        const val KEY_DEEPSEEK = "deepseek_api_key"
        const val KEY_GROQ = "groq_api_key"
        const val KEY_MISTRAL = "mistral_api_key"
        /** Read by the MCP server's protocol-version provider. */
        const val KEY_PROTOCOL_VERSION = "mcp_protocol_version"
    }
}
