/*
 * Covers turning domain packs on and off, reloading the pack registry, and one governed call of a
 * pack tool. PackActivation keeps the enabled ids in Settings and pushes each change to two
 * PackToolHost sinks. activateEnabledPacks reads the same Settings into a fresh host, the route a
 * headless start takes. PackToolCallTest wires a PackToolExecutor to a TestHost HTTP server,
 * registers the education manifest in AgentToolRegistry and executes one tool through the registry
 * that buildToolRegistry wraps around it.
 */
package com.seldaro.ai.packs

import com.russhwolf.settings.PropertiesSettings
import com.seldaro.ai.MapCredentials
import com.seldaro.ai.TestHost
import com.seldaro.ai.agent.AgentToolRegistry
import com.seldaro.ai.agent.ExecutionContext
import com.seldaro.ai.agent.Principal
import com.seldaro.ai.agent.ToolSurfaceId
import com.seldaro.ai.agent.buildToolRegistry
import com.seldaro.ai.db.AppDataRepositoryImpl
import com.seldaro.ai.db.DatabaseDriverFactory
import com.seldaro.ai.db.FtsSetup
import com.seldaro.ai.db.SeldaroDatabase
import com.seldaro.ai.db.SqlDriverRegistry
import com.seldaro.ai.platform.DesktopFileSystem
import com.seldaro.ai.platform.DesktopProcessRunner
import io.ktor.client.HttpClient
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.io.TempDir
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.Properties

class PackActivationTest {
    /**
     * Records the ids currently registered, so a test can compare its set with what activation
     * pushed or withdrew.
     */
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
        // Any coroutine launched on a Dispatchers.Unconfined scope starts in the calling thread,
        // which lets the assertions right after setEnabled observe work launched there.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        val activation = PackActivation(registry, settings, dispatcher, agentTools, scope)
        assertTrue(activation.enabledPackIds.value.isEmpty())

        activation.setEnabled("commerce", true)
        assertEquals(setOf("commerce"), activation.enabledPackIds.value)
        assertEquals(setOf("commerce"), dispatcher.live)
        assertEquals(setOf("commerce"), agentTools.live)

        // A new host given only the shared settings shows the enabled ids were stored, not just
        // held in the activation object.
        val headless = Host()
        val activated = activateEnabledPacks(registry, settings, headless)
        assertEquals(listOf("commerce"), activated.map { it.id })
        // The lambda answers whether a credential key is present. Saying no to every key reports
        // commerce as missing, and saying yes to COMMERCE_PACK_CREDENTIAL_KEY clears it.
        assertEquals(listOf("commerce"), enabledWithoutCredential(activated) { false })
        assertTrue(enabledWithoutCredential(activated) { it == COMMERCE_PACK_CREDENTIAL_KEY }.isEmpty())

        activation.setEnabled("commerce", false)
        assertTrue(dispatcher.live.isEmpty() && agentTools.live.isEmpty())
        scope.cancel()
    }

    @Test
    fun `a reload re-reads the pack files and keeps the packs a caller registered`(@TempDir dir: File) = runBlocking {
        val registry = PackRegistryImpl()
        registry.register(DomainPackManifest(id = "mine", displayName = "Mine"))
        // Loaded before shop.json exists, so shop can only appear through reload re-reading the
        // directory, while mine, added by register, must survive the reload.
        registry.loadUserPacks(dir.path, DesktopFileSystem())
        File(dir, "shop.json").writeText("""{"id":"shop","displayName":"Shop"}""")
        registry.reload()
        // commerce and education are expected without being registered here, and the list is
        // compared in exact order.
        assertEquals(listOf("commerce", "education", "mine", "shop"), registry.list().map { it.id })
    }
}

/** A headless run's call of an enabled pack's tool, through the governed tool stack to the platform gateway. */
class PackToolCallTest {
    @TempDir lateinit var dir: File

    @Test
    fun `an education pack tool passes the governance stack and returns the gateway's records`(): Unit = runBlocking {
        // seldaro.home is pointed at the temporary directory before the database driver is
        // created, and cleared once the host block returns.
        System.setProperty("seldaro.home", dir.path)
        val driver = DatabaseDriverFactory().createDriver()
        SqlDriverRegistry.setDriver(driver)
        // The handler answers with a record only for this exact path and query, and with 200 and
        // an empty body otherwise. A wrongly built URL therefore shows up as a missing name rather
        // than as an HTTP error.
        TestHost { _, path, _ -> 200 to if (path == "/api/ai/edu/v1/students?classId=7A") """{"payload":[{"id":"s1","name":"Ada Obi"}]}""" else "" }.use { host ->
            val executor = PackToolExecutor(MapCredentials(EDUCATION_PACK_CREDENTIAL_KEY to "edu-key"), HttpClient(), host.url)
            val tools = AgentToolRegistry(DesktopFileSystem(), DesktopProcessRunner(),
                AppDataRepositoryImpl(SeldaroDatabase(driver), FtsSetup()), packToolExecutor = executor)
            tools.registerPack(educationPackManifest())
            val governed = buildToolRegistry(tools, ExecutionContext(ToolSurfaceId.HEADLESS, Principal.localDesktop(ToolSurfaceId.HEADLESS)))
            // classId must reach the request as the query parameter the handler matches.
            val result = governed.execute("edu_list_students", buildJsonObject { put("classId", "7A") })
            assertTrue(result.startsWith("HTTP 200") && "Ada Obi" in result, result)
        }
        System.clearProperty("seldaro.home")
    }
}
