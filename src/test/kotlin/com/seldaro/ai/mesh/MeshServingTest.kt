/*
 * Checks DesktopMeshServingControl's enable and disable bookkeeping with no network:
 * RecordingChannel keeps every frame sent, in order. `control` builds the service around a given
 * channel, settings store and credentials. Enabling with a token sends one serving.enable frame,
 * persists the flag and flips the serving state; disabling reverses all three. Without
 * credentials, enabling fails and nothing is sent.
 */
package com.seldaro.ai.mesh

import com.russhwolf.settings.PropertiesSettings
import com.seldaro.ai.MapCredentials
import com.seldaro.ai.ai.LocalMLProvider
import com.seldaro.ai.auth.InMemorySubscriptionRepository
import com.seldaro.ai.engine.EngineClient
import com.seldaro.ai.engine.EngineProcessManager
import com.seldaro.mesh.transport.MeshControlChannel
import com.seldaro.mesh.transport.MeshFrame
import java.util.Properties
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MeshServingTest {
    /**
     * Frames are appended in send order, so single() and last() can check what each call emitted.
     */
    private class RecordingChannel : MeshControlChannel {
        val sent = mutableListOf<MeshFrame>()
        override fun send(event: String, payloadJson: String) { sent += MeshFrame(event, payloadJson) }
    }

    private fun control(channel: MeshControlChannel, settings: PropertiesSettings, vararg creds: Pair<String, String>) =
        DesktopMeshServingControl(
            meshControlChannel = channel,
            localApiBridge = LocalMlEngineBridge(LocalMLProvider(EngineClient()), listOf("swift-engine")),
            engineProcessManager = EngineProcessManager(),
            credentialStorage = MapCredentials(*creds),
            subscriptionRepository = InMemorySubscriptionRepository(),
            settings = settings,
        )

    @Test
    fun `serving turns on for a signed-in device and off again`() = runBlocking {
        val channel = RecordingChannel()
        val settings = PropertiesSettings(Properties())
        // Having an access_token is what makes the device count as signed in.
        val serving = control(channel, settings, "access_token" to "t")
        assertFalse(serving.serving.value)
        serving.enable()
        assertTrue(serving.serving.value)
        assertEquals("serving.enable", channel.sent.single().event)
        // The enable payload lists the bridge's model names, here swift-engine.
        assertTrue("\"swift-engine\"" in channel.sent.single().payloadJson)
        assertTrue(settings.getBoolean("mesh_serving_enabled", false))
        serving.disable()
        assertEquals("serving.disable", channel.sent.last().event)
        // The default of true means only an explicitly stored false passes this check.
        assertFalse(settings.getBoolean("mesh_serving_enabled", true))
        assertFalse(serving.serving.value)

        val signedOut = RecordingChannel()
        // No credentials are given, but the same settings object is reused, so only the missing
        // token is being tested.
        val refused = control(signedOut, settings)
        assertThrows<IllegalStateException> { refused.enable() }
        assertTrue(signedOut.sent.isEmpty())
        assertFalse(refused.serving.value)
    }
}
