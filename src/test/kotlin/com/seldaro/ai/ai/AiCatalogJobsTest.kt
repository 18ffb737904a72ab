/*
 * Covers the model catalogue, licence acceptance and usage recording. The first test serves Ollama
 * requests from AiVendorStandIn's local port through an OllamaProvider on a real Ktor client,
 * registers it beside the curated source, and walks search, resolve, inspect and pull. The second
 * reopens LicenseAcceptanceStore from the same JSON path to prove acceptances persist. The third
 * builds a real database under a temp seldaro.home and checks which UsageRecorder calls become
 * rows.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.ai.catalog.CuratedModelSource
import com.seldaro.ai.ai.catalog.LicenseAcceptanceStore
import com.seldaro.ai.ai.catalog.ManagedPullResult
import com.seldaro.ai.ai.catalog.ModelResolveResult
import com.seldaro.ai.ai.catalog.ModelSourceRegistry
import com.seldaro.ai.ai.catalog.OllamaRegistrySource
import com.seldaro.ai.db.AppDataRepositoryImpl
import com.seldaro.ai.db.DatabaseDriverFactory
import com.seldaro.ai.db.FtsSetup
import com.seldaro.ai.db.SeldaroDatabase
import com.seldaro.ai.db.SqlDriverRegistry
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.DesktopFileSystem
import com.seldaro.ai.stubs.AiVendorStandIn
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.HttpTimeout
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** The model catalogue with its licence acceptances, and usage recording. */
class AiCatalogJobsTest {
    @TempDir
    lateinit var home: File

    @Test
    fun `catalogue searches, resolves and pulls through its sources`() = runBlocking {
        AiVendorStandIn.start().use { standIn ->
            HttpClient(Java) { install(HttpTimeout) }.use { http ->
                val settings = object : CredentialStorage {
                    // Only the Ollama base URL is answered; every other key reads as null.
                    override fun get(key: String) = if (key == "ollama_base_url") "http://127.0.0.1:${standIn.port}" else null
                    // Writes are dropped, so nothing the source does can change these settings.
                    override fun set(key: String, value: String) = Unit
                    override fun delete(key: String) = Unit
                }
                // With canReachLocalDaemon set, available() below lists the ollama source after
                // the curated one.
                val ollama = OllamaRegistrySource(OllamaProvider(http, settings), canReachLocalDaemon = true)
                val registry = ModelSourceRegistry(listOf(CuratedModelSource(), ollama))
                assertEquals(listOf("curated", "ollama"), registry.available().map { it.id })

                val curated = registry.byId("curated")!!
                // The curated source must have exactly one chat entry matching "coder 7b".
                val entry = curated.search("coder 7b", ModelTask.CHAT).single()
                val resolved = curated.resolve(entry) as ModelResolveResult.Success
                // The recommended download carries the entry's checksum and URLs unchanged.
                assertEquals(entry.sha256, resolved.recommended.sha256)
                assertEquals(entry.downloadUrls, resolved.recommended.urls)

                // A reference not yet in the library is offered as a pull-through row.
                val row = ollama.search("qwen2.5-coder:0.5b", null, 0).single()
                // inspect is called before and after the pull, so the second call must see the
                // model the pull added.
                assertFalse(ollama.inspect(row).alreadyPresent)
                assertEquals(ManagedPullResult.Succeeded, ollama.pull(row) {})
                assertTrue(ollama.inspect(row).alreadyPresent)
                // resolve gives Unsupported for an Ollama row; the model arrives through pull
                // instead.
                assertTrue(ollama.resolve(row) is ModelResolveResult.Unsupported)
            }
        }
    }

    @Test
    fun `licence acceptance persists and an unknown licence is never accepted`() = runBlocking {
        // The file sits in the temp dir, so each run starts with no acceptances.
        val path = File(home, "license-acceptances.json").path
        val store = LicenseAcceptanceStore(DesktopFileSystem(), path)
        assertFalse(store.isAccepted("gemma-2b", ModelLicense.GEMMA))
        store.accept("gemma-2b", ModelLicense.GEMMA, sourceId = "huggingface")
        // Accepting an UNKNOWN licence is recorded as a call but, as checked below, never counts.
        store.accept("mystery", ModelLicense.UNKNOWN, sourceId = "direct")

        // A second store on the same path reads what the first wrote.
        val reopened = LicenseAcceptanceStore(DesktopFileSystem(), path)
        assertTrue(reopened.isAccepted("gemma-2b", ModelLicense.GEMMA))
        // Acceptance is tied to the exact licence: gemma-2b accepted under GEMMA is not accepted
        // under LLAMA_COMMUNITY.
        assertFalse(reopened.isAccepted("gemma-2b", ModelLicense.LLAMA_COMMUNITY))
        assertFalse(reopened.isAccepted("mystery", ModelLicense.UNKNOWN))
    }

    @Test
    fun `usage is recorded with its local flag and empty calls are skipped`() = runBlocking {
        // Set before the driver is created and cleared in finally, so the database is built while
        // the property points at the temp dir.
        System.setProperty("seldaro.home", home.absolutePath)
        val driver = DatabaseDriverFactory().createDriver()
        try {
            // The driver is also registered globally; it is closed in finally whether or not the
            // asserts pass.
            SqlDriverRegistry.setDriver(driver)
            val repo = AppDataRepositoryImpl(SeldaroDatabase(driver), FtsSetup())
            val recorder = UsageRecorder(repo)
            recorder.record(UsageSource.CHAT, "claude", "claude-sonnet-4-6", 120, 30)
            // The negative output count is stored as 0, as checked below, and the ollama call is
            // flagged local.
            recorder.record(UsageSource.AGENT, "ollama", "stand-in:latest", 50, -5)
            // Zero input and zero output tokens write no row, so only two providers come back.
            recorder.record(UsageSource.CHAT, "openai", "gpt-4o", 0, 0)

            // Sorting by providerId keeps the asserts independent of insertion or query order.
            val calls = repo.modelCallsSince(0).sortedBy { it.providerId }
            assertEquals(listOf("claude", "ollama"), calls.map { it.providerId })
            assertEquals(listOf(false, true), calls.map { it.isLocal })
            assertEquals(0L, calls[1].outputTokens)
        } finally {
            driver.close()
            System.clearProperty("seldaro.home")
        }
    }
}
