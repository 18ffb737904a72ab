/*
 * Checks that registering the program with an AI client merges one server entry into that client's
 * existing JSON config without dropping anything else. The user.home property is moved to a JUnit
 * temporary directory around each test, so the writer and the detector only see the files a test
 * seeds there. Each test seeds a config, calls register, then re-parses the file with kotlinx
 * Json. The first test then runs the detector, so it relies on register having written first.
 */
package com.seldaro.ai.integrations

import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Registering the program with an AI client, as the Integrations screen does, under a temporary home. */
class AIClientConfigTest {
    @TempDir
    lateinit var home: File
    private val realHome = System.getProperty("user.home")

    @BeforeEach
    fun homeAtTemp() { System.setProperty("user.home", home.path) }

    @AfterEach
    fun restoreHome() { System.setProperty("user.home", realHome) }

    @Test
    fun `a stdio client's config gets the launcher with --mcp-stdio and the token beside its other servers`() = runBlocking {
        val config = File(home, ".config/Claude/claude_desktop_config.json")
        config.parentFile.mkdirs()
        // A foreign top-level key and another server are seeded so the checks below can tell a
        // merge from an overwrite.
        config.writeText("""{"theme":"dark","mcpServers":{"other":{"command":"other-server"}}}""")
        // The path contains spaces, and it must come back as the command string exactly rather
        // than split into arguments.
        val launcher = File(home, "opt/Seldaro AI/bin/Seldaro AI").path

        val result = createAIClientConfigWriter().register(AIClient.ClaudeDesktop, "tok-123", "http://localhost:19281/", launcher)
        assertTrue(result is RegisterResult.Success, result.toString())
        val written = Json.parseToJsonElement(config.readText()).jsonObject
        val servers = written.getValue("mcpServers").jsonObject
        val entry = servers.getValue("seldaro-ai").jsonObject
        assertEquals(launcher, entry.getValue("command").jsonPrimitive.content)
        assertEquals(listOf("--mcp-stdio"), entry.getValue("args").jsonArray.map { it.jsonPrimitive.content })
        assertEquals("tok-123", entry.getValue("env").jsonObject.getValue("SELDARO_MCP_TOKEN").jsonPrimitive.content)
        assertTrue("other" in servers && "theme" in written, written.toString())

        val status = createAIClientDetector().detect(AIClient.ClaudeDesktop)
        assertTrue(status.installed && status.seldaroRegistered, status.toString())
    }

    @Test
    fun `a settings file with comments and a trailing comma keeps its other settings`() = runBlocking {
        val config = File(home, ".config/zed/settings.json")
        config.parentFile.mkdirs()
        // Comments and a trailing comma make this invalid as strict JSON, yet the strict parse of
        // the written file below must succeed with theme and tab_size intact.
        config.writeText("// Zed settings\n{\n  \"theme\": \"One Dark\", // the editor theme\n  \"tab_size\": 4,\n}\n")
        val launcher = File(home, "opt/Seldaro AI/bin/Seldaro AI").path

        val result = createAIClientConfigWriter().register(AIClient.Zed, "tok-123", "http://localhost:19281/", launcher)
        assertTrue(result is RegisterResult.Success, result.toString())
        val written = Json.parseToJsonElement(config.readText()).jsonObject
        assertEquals("One Dark", written.getValue("theme").jsonPrimitive.content)
        // jsonPrimitive.content gives a number's text, so 4 is compared as the string "4".
        assertEquals("4", written.getValue("tab_size").jsonPrimitive.content)
        assertTrue("seldaro-ai" in written.getValue("context_servers").jsonObject, written.toString())
    }
}
