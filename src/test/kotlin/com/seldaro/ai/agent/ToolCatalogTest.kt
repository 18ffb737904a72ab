/*
 * Builds the full Koin graph from appModules with seldaro.home pointed at a temp dir, then checks
 * the ToolCatalog it provides. The test asserts which tool names the in-app and MCP surfaces see
 * on desktop, that no name repeats in-app, and that a catalog tool can be found by name and run.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.di.appModules
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.koin.dsl.koinApplication

class ToolCatalogTest {
    @TempDir
    lateinit var home: File

    @Test
    fun `the app graph's catalog offers each surface its tools and runs them`() = runBlocking {
        System.setProperty("seldaro.home", home.absolutePath)
        try {
            // koinApplication makes a container separate from the global one, so it is closed
            // explicitly below.
            val koin = koinApplication { modules(appModules()) }.koin
            val catalog = koin.get<ToolCatalog>()
            val inApp = catalog.visibleTo(ToolSurfaceId.IN_APP, PlatformId.DESKTOP).map { it.name }
            val mcp = catalog.visibleTo(ToolSurfaceId.MCP_HTTP, PlatformId.DESKTOP).map { it.name }

            // Agent tools and the context surface in-app; MCP-only tools stay on the MCP surfaces;
            // the shared index-read tools are on both.
            assertTrue(listOf("read_file", "task", "task_plan", "list_resources", "semantic_search").all { it in inApp })
            assertTrue("git_blame" in mcp && "git_blame" !in inApp)
            assertTrue("semantic_search" in mcp)
            assertFalse("read_file" in mcp)
            // Equal sizes mean no tool name appears twice in the in-app list.
            assertEquals(inApp.size, inApp.toSet().size)

            val prompts = catalog.find("list_prompts")!!.execute(JsonObject(emptyMap()))
            // Either answer passes, so the test does not depend on whether any prompts exist.
            assertTrue(prompts.contains("prompt(s):") || prompts == "No prompts are available.")
            koin.close()
        } finally {
            System.clearProperty("seldaro.home")
        }
    }
}
