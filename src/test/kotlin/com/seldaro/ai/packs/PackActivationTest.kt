package com.seldaro.ai.packs

import com.russhwolf.settings.PropertiesSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.Properties

class PackActivationTest {
    private class Host : PackToolHost {
        val live = mutableSetOf<String>()
        override fun registerPack(manifest: DomainPackManifest) { live += manifest.id }
        override fun unregisterPack(packId: String) { live -= packId }
    }

    @Test
    fun `enabled packs register their tools and a missing credential is reported`() {
        val settings = PropertiesSettings(Properties())
        val registry = PackRegistryImpl()
        val (dispatcher, agentTools) = Host() to Host()
        val scope = CoroutineScope(Dispatchers.Unconfined)
        val activation = PackActivation(registry, settings, dispatcher, agentTools, scope)
        assertTrue(activation.enabledPackIds.value.isEmpty())

        activation.setEnabled("commerce", true)
        assertEquals(setOf("commerce"), activation.enabledPackIds.value)
        assertEquals(setOf("commerce"), dispatcher.live)
        assertEquals(setOf("commerce"), agentTools.live)

        val headless = Host()
        val activated = activateEnabledPacks(registry, settings, headless)
        assertEquals(listOf("commerce"), activated.map { it.id })
        assertEquals(listOf("commerce"), enabledWithoutCredential(activated) { false })
        assertTrue(enabledWithoutCredential(activated) { it == COMMERCE_PACK_CREDENTIAL_KEY }.isEmpty())

        activation.setEnabled("commerce", false)
        assertTrue(dispatcher.live.isEmpty() && agentTools.live.isEmpty())
        scope.cancel()
    }
}
