/*
 * Tests SettingsViewModel over MapCredentials and an in-memory PropertiesSettings. Key edits are
 * trimmed and then saved or deleted, the MCP bearer token is rotated and revoked, and protocol
 * version and run retention survive a new view model. JUnit creates a new instance per test
 * method, so these fields start fresh in every case.
 */
package com.seldaro.ai.viewmodel

import com.russhwolf.settings.PropertiesSettings
import java.util.Properties
import com.seldaro.ai.MapCredentials
import com.seldaro.ai.agent.McpClientCredentialStore
import com.seldaro.ai.mcp.McpProtocolVersion
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class SettingsViewModelTest {
    /**
     * groq_api_key starts set, so the blank edit below has a stored value to delete.
     */
    private val credentials = MapCredentials("groq_api_key" to "old")
    private val settings = PropertiesSettings(Properties())
    private val vm = SettingsViewModel(credentials, settings, McpClientCredentialStore(credentials, { System.currentTimeMillis() }))

    @Test
    fun `saving writes the edited keys to credential storage and a blank key deletes it`() {
        // The surrounding spaces are expected to be trimmed before storing.
        vm.setOpenAiApiKey("  sk-test  ")
        vm.setGroqApiKey("")
        vm.saveApiKeys("Saved")
        assertEquals("sk-test", credentials.get("openai_api_key"))
        assertNull(credentials.get("groq_api_key"))
        assertEquals("Saved", vm.saveMessage.value)
    }

    @Test
    fun `a rotated shared token is warned about until it is revoked`() {
        vm.regenerateMcpToken()
        assertNotNull(vm.mcpBearerToken.value)
        // A freshly rotated token raises the legacy banner in its unexpired state.
        assertFalse(assertNotNull(vm.legacyCredentialBanner.value).expired)

        vm.revokeLegacyMcpCredential()
        assertNull(vm.mcpBearerToken.value)
        assertNull(vm.legacyCredentialBanner.value)
        assertTrue(vm.sharedBearerRevoked.value)
    }

    @Test
    fun `the protocol version and run retention are kept in settings`() {
        vm.setMcpProtocolVersion(McpProtocolVersion.RC_2026_07)
        vm.setAgentRunsRetention(20)
        // A second view model over the same settings object must read back the values the first
        // one stored.
        val again = SettingsViewModel(credentials, settings, McpClientCredentialStore(credentials, { 0L }))
        assertEquals(McpProtocolVersion.RC_2026_07, again.mcpProtocolVersion.value)
        assertEquals(20, again.agentRunsRetention.value)
    }
}
