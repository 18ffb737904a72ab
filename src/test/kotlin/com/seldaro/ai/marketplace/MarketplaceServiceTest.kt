/*
 * Tests the marketplace against a catalogue file, `sdk/marketplace-templates.json`, under a
 * temporary home. `browse` filters catalogue templates into `state` listings. `install` writes the
 * agent JSON into `.seldaro/agents`, raises `installCount` in the catalogue, makes the agent
 * visible in the registry and shows the installed version. `uninstall` removes the file and the
 * registry entry. The second test checks that packs breaking the namespace rule or colliding with
 * a builtin are rejected with typed exceptions and write nothing. It also checks that browsing
 * packs there records an error.
 */
package com.seldaro.ai.marketplace

import com.seldaro.ai.agent.AgentRegistryImpl
import com.seldaro.ai.packs.PackRegistryImpl
import com.seldaro.ai.platform.DesktopFileSystem
import com.seldaro.compute.feature.template.model.ComputeTemplate
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MarketplaceServiceTest {
    @TempDir
    lateinit var home: File

    /**
     * The payload's `id` and `version` are what the listing, the installed file name and
     * `installedVersion` are checked against.
     */
    private val agent = ComputeTemplate(
        "t1", "agent", """{"id":"sql-helper","version":"1.2.0","displayName":"SQL helper","systemPrompt":"Help with SQL."}""",
        publishedAt = "2026-01-01T00:00:00Z", name = "SQL helper",
    )

    @Test
    fun `an agent from the marketplace catalogue installs to the agents folder, loads, and uninstalls`(): Unit = runBlocking {
        // The first test sets `seldaro.home` as well as passing the home lambda; the second passes
        // only the lambda.
        System.setProperty("seldaro.home", home.path)
        File(home, "sdk").mkdirs()
        File(home, "sdk/marketplace-templates.json").writeText(Json.encodeToString(ListSerializer(ComputeTemplate.serializer()), listOf(agent)))
        val fs = DesktopFileSystem()
        // The registry loads user agents from the same folder that `install` writes into.
        val agents = AgentRegistryImpl().apply { loadUserAgents("${home.path}/.seldaro/agents", fs) }
        val market = MarketplaceService(agents, PackRegistryImpl(), fs, { home.path })
        // The query `sql` must leave exactly one listing, the agent above.
        market.browse(MarketplaceKind.Agent, "sql")
        assertEquals("sql-helper", market.state.value.listings.single().payloadId)

        assertEquals("sql-helper", market.install(agent).getOrThrow())
        // The installed file carries a `_provenance` key added on install.
        assertTrue(File(home, ".seldaro/agents/sql-helper.json").readText().contains("\"_provenance\""))
        // The install count is written back into the catalogue file itself.
        assertTrue(File(home, "sdk/marketplace-templates.json").readText().contains("\"installCount\":1"))
        assertNotNull(agents.get("sql-helper"))
        assertEquals("1.2.0", market.state.value.listings.single().installedVersion)

        // `getOrThrow` fails the test if uninstall returned a failure.
        market.uninstall("sql-helper", MarketplaceKind.Agent).getOrThrow()
        assertFalse(File(home, ".seldaro/agents/sql-helper.json").exists())
        assertEquals(null, agents.get("sql-helper"))
        System.clearProperty("seldaro.home")
    }

    @Test
    fun `installs that would break the rules write nothing`() = runBlocking {
        val market = MarketplaceService(AgentRegistryImpl(), PackRegistryImpl(), DesktopFileSystem(), { home.path })
        // A `legal`-domain pack that declares a tool is rejected as a namespace violation.
        val rogue = ComputeTemplate("t2", "pack", """{"id":"legal","displayName":"Legal","domain":"legal","tools":[{"name":"search","pathTemplate":"/s"}]}""")
        assertTrue(market.install(rogue).exceptionOrNull() is MarketplaceInstallException.PackNamespaceViolation)
        // The id `commerce` is rejected as a collision with a builtin pack.
        val builtin = ComputeTemplate("t3", "pack", """{"id":"commerce","displayName":"Shop","domain":"commerce"}""")
        assertTrue(market.install(builtin).exceptionOrNull() is MarketplaceInstallException.BuiltinCollision)
        // Neither rejected install created the `.seldaro` folder.
        assertFalse(File(home, ".seldaro").exists())

        // Browsing packs here ends with an error in `state`, not a thrown exception.
        market.browse(MarketplaceKind.Pack)
        assertNotNull(market.state.value.error)
    }
}
