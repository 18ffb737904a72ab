/*
 * Runs AgentLoop end to end against AiVendorStandIn, whose replies follow the user text "call
 * <tool> <json>". It uses the real AgentToolRegistry over a file database, and a
 * PendingEditStagingInterceptor sends writes to a PendingEditsStore instead of disk. maxToolCalls
 * is 1, so each run carries out one tool call and then ends at the budget. The tests cover
 * approval with verification, plan mode, denial and arguments that are not JSON.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.ai.OpenAIProvider
import com.seldaro.ai.db.AppDataRepositoryImpl
import com.seldaro.ai.db.DatabaseDriverFactory
import com.seldaro.ai.db.FtsSetup
import com.seldaro.ai.db.SeldaroDatabase
import com.seldaro.ai.db.SqlDriverRegistry
import com.seldaro.ai.model.MessageRole
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.DesktopFileSystem
import com.seldaro.ai.platform.DesktopProcessRunner
import com.seldaro.ai.stubs.AiVendorStandIn
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.HttpTimeout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** The agent run through [AgentLoop] against the vendor stand-in, with tools that stage their writes. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AgentLoopTest {
    @TempDir lateinit var dir: File
    private val standIn = AiVendorStandIn.start()
    private val settings = object : CredentialStorage {
        // Passed to OpenAIProvider, so requests use this key and go to the AiVendorStandIn port.
        val values = mutableMapOf("openai_api_key" to "sk-test", "openai_base_url" to "http://127.0.0.1:${standIn.port}/v1")
        override fun get(key: String) = values[key]
        override fun set(key: String, value: String) { values[key] = value }
        override fun delete(key: String) { values.remove(key) }
    }
    private val http = HttpClient(Java) { install(HttpTimeout) }

    @AfterAll
    fun stop() { http.close(); standIn.close() }

    private fun loopOver(repo: File, store: PendingEditsStore): AgentLoop {
        // Set before createDriver so the driver uses the temporary home.
        System.setProperty("seldaro.home", File(dir, "home").path)
        val driver = DatabaseDriverFactory().createDriver()
        SqlDriverRegistry.setDriver(driver)
        val fs = DesktopFileSystem()
        val staging = PendingEditStagingInterceptor(store)
        val registry = AgentToolRegistry(
            fs, DesktopProcessRunner(), AppDataRepositoryImpl(SeldaroDatabase(driver), FtsSetup()),
            editStagingInterceptor = staging, extraTrustedDirs = listOf(repo.path),
        )
        return AgentLoop(registry, maxToolCalls = 1).apply {
            provider = OpenAIProvider(http, settings)
            // The verifier reads staged content through the interceptor, because approved writes
            // never reach disk.
            setSelfVerifier(SelfVerifier(DesktopProcessRunner()), fs) { p -> staging.readStaged(p) }
        }
    }

    /**
     * Backslashes are doubled so Windows paths stay valid JSON; content is inserted without
     * escaping.
     */
    private fun writeCall(path: String, content: String) =
        """call write_file {"path":"${path.replace("\\", "\\\\")}","content":"$content"}"""

    @Test
    fun `a run stages an approved write and verifies it`() = runBlocking {
        val repo = File(dir, "repo").apply { mkdirs() }
        val store = PendingEditsStore()
        val loop = loopOver(repo, store)
        val target = File(repo, "data.json")
        val scope = CoroutineScope(Dispatchers.Default)
        // "{ broken" is not valid JSON, so the verifier's syntax check fails on the staged file.
        loop.sendMessage(writeCall(target.path, "{ broken"), "gpt-4o", scope)
        withTimeout(10_000) {
            // sendMessage runs on the scope, so the test waits for the approval request, approves
            // it, then waits for the run to finish.
            assertEquals("write_file", loop.pendingApproval.filterNotNull().first().toolName)
            loop.approveToolCall()
            loop.awaitFinished()
        }
        assertNull(loop.error.value)
        // The approved write is only staged: the file does not exist and the store holds the new
        // content.
        assertFalse(target.exists())
        assertEquals("{ broken", store.edits.value.single().newContent)
        val toolReply = loop.messages.value.first { it.role == MessageRole.TOOL }.content
        assertTrue(toolReply.startsWith("Staged edit"), toolReply)
        assertTrue(toolReply.contains("syntax check failed"), toolReply)
        // With one tool call allowed, the run ends with a budget message.
        assertTrue(loop.messages.value.last().content.contains("budget"))
    }

    @Test
    fun `plan mode and a denial refuse the write, read-only tools still run`() = runBlocking {
        val repo = File(dir, "plan").apply { mkdirs() }
        File(repo, "a.txt").writeText("alpha")
        val store = PendingEditsStore()
        // In plan mode the write is refused but read_file still runs, and run returns true both
        // times.
        val loop = loopOver(repo, store).apply { planMode = true }
        assertTrue(loop.run("r1", writeCall(File(repo, "b.txt").path, "x"), "gpt-4o"))
        assertTrue(loop.messages.value.first { it.role == MessageRole.TOOL }.content.startsWith("Plan mode"))
        assertTrue(loop.run("r1", """call read_file {"path":"${File(repo, "a.txt").path}"}""", "gpt-4o"))
        assertTrue(loop.messages.value.any { it.role == MessageRole.TOOL && it.content.contains("alpha") })

        loop.planMode = false
        val scope = CoroutineScope(Dispatchers.Default)
        loop.sendMessage(writeCall(File(repo, "b.txt").path, "x"), "gpt-4o", scope)
        // Denies and then waits for the finish, so the empty store is checked only after the run
        // is over.
        withTimeout(10_000) { loop.pendingApproval.filterNotNull().first(); loop.denyToolCall(); loop.awaitFinished() }
        assertTrue(loop.messages.value.last { it.role == MessageRole.TOOL }.content.contains("denied"))
        assertTrue(store.edits.value.isEmpty())
    }

    @Test
    fun `calls with arguments that are not JSON end the turn at the budget`() = runBlocking {
        val repo = File(dir, "malformed").apply { mkdirs() }
        val loop = loopOver(repo, PendingEditsStore())
        // The arguments {"path":} fail JSON parsing; single() also requires that exactly one tool
        // message was produced.
        withTimeout(10_000) { loop.run("r1", """call read_file {"path":}""", "gpt-4o") }
        assertTrue(loop.messages.value.single { it.role == MessageRole.TOOL }.content.contains("not valid JSON"))
    }
}
