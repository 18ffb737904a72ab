/*
 * Exercises the rules an agent run rests on: staged edits applied, reverted and undone against
 * real files, user agent files merged over the built-in agents, PreToolUse hooks, the execution
 * kill switch with its audit buffer, job grants answering approval prompts, and the checkpoint
 * that carries pending edits across a restart. Tests that read a home folder point user.home or
 * seldaro.home at the temp folder and put the old value back in a finally block, so the JVM is
 * left as it was found.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolDefinition
import com.seldaro.ai.platform.DesktopFileSystem
import com.seldaro.ai.platform.DesktopProcessRunner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** Staged edits, agent definitions, hooks and the kill switch the agent run rests on. */
class AgentRunRulesTest {
    @TempDir lateinit var dir: File
    private val fs = DesktopFileSystem()

    @Test
    fun `staged edits apply, revert and roll back`() = runBlocking {
        val existing = File(dir, "a.txt").apply { writeText("old") }
        val created = File(dir, "b.txt")
        val store = PendingEditsStore()
        val staging = PendingEditStagingInterceptor(store)
        // The second argument is the original content; null marks a file that does not exist yet,
        // so applying b creates it and undoing it deletes it.
        staging.stage(existing.path, "old", "new", null)
        staging.stage(created.path, null, "fresh", null)
        staging.stage(File(dir, "c.txt").path, null, "rejected", null)
        // The destructuring takes edits in staging order, so a, b and c match existing, created
        // and the c.txt edit.
        val (a, b, c) = store.edits.value
        // readStaged returns the staged content before anything is written to disk.
        assertEquals("fresh", staging.readStaged(created.path))

        // Reverting c first is what makes its later apply fail and keeps c.txt from ever being
        // created.
        store.revert(c.id)
        assertTrue(store.apply(a.id, fs).isSuccess)
        assertTrue(store.apply(b.id, fs).isSuccess)
        assertTrue(store.apply(c.id, fs).isFailure)
        assertEquals("new", existing.readText())
        assertEquals("fresh", created.readText())
        assertFalse(File(dir, "c.txt").exists())

        // A failed verification rolls the applied edits back, newest first.
        repeat(2) { assertTrue(store.undoLast(fs).isSuccess) }
        // Two undos cover a and b: b goes first and deletes the created file, then a puts back
        // "old".
        assertEquals("old", existing.readText())
        assertFalse(created.exists())
    }

    @Test
    fun `user agents load from the home agents folder beside the built-ins`() = runBlocking {
        val agents = File(dir, ".seldaro/agents").apply { mkdirs() }
        // mine.json allows only read_file, so its scope must refuse write_file.
        File(agents, "mine.json").writeText("""{"id":"mine","displayName":"Mine","systemPrompt":"Be brief.","toolScope":{"allowedTools":["read_file"]}}""")
        // A file that is not JSON is skipped without failing the whole load.
        File(agents, "broken.json").writeText("{ not json")
        // Reuses a built-in id and claims isBuiltin; the loaded agent takes this prompt but is
        // still marked not built-in.
        File(agents, "code-reviewer.json").writeText("""{"id":"code-reviewer","displayName":"Mine too","systemPrompt":"Override.","isBuiltin":true}""")
        val registry = AgentRegistryImpl()
        val home = System.getProperty("user.home")
        // The agents folder is found under user.home, so the property points at the temp folder
        // only for the load.
        System.setProperty("user.home", dir.path)
        try {
            assertTrue(loadUserAgentsSafely(registry, fs).isSuccess)
        } finally {
            System.setProperty("user.home", home)
        }
        val mine = registry.get("mine")!!
        assertFalse(mine.toolScope.allowsTool("write_file"))
        assertNull(registry.get("broken"))
        assertEquals("Override.", registry.get("code-reviewer")!!.systemPrompt)
        assertFalse(registry.get("code-reviewer")!!.isBuiltin)
        assertTrue(registry.get("test-writer")!!.isBuiltin)

        // reload runs after user.home is restored, yet the user agent is still there with its
        // display name.
        registry.reload()
        assertEquals("Mine", registry.get("mine")!!.displayName)
    }

    /**
     * One tool, no approval, answering "ran" plus the name, so any other result means a wrapper
     * stepped in.
     */
    private val echo = object : ToolRegistry {
        override fun toolDefinitions() = listOf(ToolDefinition("echo", "Echo", JsonObject(emptyMap())))
        override fun requiresApproval(toolName: String) = false
        override suspend fun execute(name: String, arguments: JsonObject) = "ran $name"
    }
    private val args = buildJsonObject { put("path", JsonPrimitive("x")) }

    @Test
    fun `a PreToolUse hook that exits non-zero blocks the tool`() = runBlocking {
        // The hook writes to stderr and exits 3; the blocked result must carry that stderr text.
        val hooks = """{"hooks":[{"id":"guard","event":"PreToolUse","command":"echo no writes >&2; exit 3"}]}"""
        val registry = HookRegistry(DesktopProcessRunner(), object : HooksFileReader {
            override suspend fun read() = hooks
        })
        assertEquals(1, registry.reload().loaded)
        val hooked = HookingToolRegistry(echo, registry)
        assertEquals("ran echo", hooked.execute("echo", args)) // hooks are off until enabled
        registry.setEnabled(true)
        val blocked = hooked.execute("echo", args)
        assertTrue(blocked.startsWith("Error: Blocked by PreToolUse hook") && blocked.contains("no writes"), blocked)
    }

    @Test
    fun `the execution kill switch refuses every call and audits it`() = runBlocking {
        var enabled = true
        // The switch reads enabled on every call, so flipping the local variable takes effect at
        // once.
        val switch = AgentExecutionSwitch { enabled }
        val audit = ToolAuditBuffer()
        val registry = PrincipalToolRegistry(echo, Principal.localDesktop(ToolSurfaceId.HEADLESS), switch::isEnabled, audit)
        assertEquals("ran echo", registry.execute("echo", args))
        enabled = false
        assertEquals(PrincipalToolRegistry.KILL_SWITCH_MESSAGE, registry.execute("echo", args))
        // single() shows only the denied call was audited; the allowed call before it left no row.
        val row = audit.drain().single()
        assertEquals("echo", row.toolName)
        assertEquals("denied", row.decision)

        // Calls audited at once from many threads are all kept.
        coroutineScope {
            // 8 coroutines times 50 calls gives 400 denied calls; coroutineScope waits for all of
            // them before the count is checked.
            repeat(8) { launch(Dispatchers.Default) { repeat(50) { registry.execute("echo", args) } } }
        }
        assertEquals(400, audit.drain().size)
    }

    @Test
    fun `a job grant answers approvals for the capabilities it grants, until it expires`() = runBlocking {
        // The signature part is a dummy that parseUnverified accepts; only the payload matters
        // here.
        fun jwt(payload: String) = "e30." + java.util.Base64.getUrlEncoder().withoutPadding()
            .encodeToString(payload.toByteArray()) + ".sig"
        val now = 1_000_000_000L
        // now is in milliseconds and exp in seconds: 1_000_000_000 / 1000 + 60 gives 1_000_060,
        // one minute after now.
        val grant = JobGrant.parseUnverified(jwt("""{"businessId":"b1","appId":"app","jti":"t1","exp":${now / 1000 + 60},"grants":["PATH_WRITE"]}"""), now)!!
        assertEquals("b1", grant.toPrincipal().businessId)
        // An exp of 999_999 seconds is one second before now, so no grant is returned.
        assertNull(JobGrant.parseUnverified(jwt("""{"exp":${now / 1000 - 1}}"""), now))

        fun prompt(vararg caps: Capability) = ToolGate.Prompt("write_file", "write_file", "builtin", caps.toSet(), "")
        var clock = now
        // The port reads time through the lambda, so moving clock ages the grant.
        val port = JobGrantApprovalPort(grant) { clock }
        assertEquals(ApprovalAnswer.Allow, port.request(prompt(Capability.PATH_WRITE)))
        // Every requested capability must be granted; PROCESS_EXEC is not, so the prompt is
        // denied.
        assertEquals(ApprovalAnswer.Deny, port.request(prompt(Capability.PATH_WRITE, Capability.PROCESS_EXEC)))
        clock = now + 61_000
        assertEquals(ApprovalAnswer.Deny, port.request(prompt(Capability.PATH_WRITE)))
        // Without a grant every prompt is denied, even one asking for no capabilities.
        assertEquals(ApprovalAnswer.Deny, JobGrantApprovalPort(null) { now }.request(prompt()))
    }

    @Test
    fun `pending staged edits survive a restart through the checkpoint`() = runBlocking {
        val previous = System.getProperty("seldaro.home")
        System.setProperty("seldaro.home", dir.path)
        try {
            val platform = com.seldaro.ai.platform.DesktopPlatformProvider()
            val store = PendingEditsStore()
            PendingEditsCheckpoint(store, fs, platform).start()
            store.stage(newPendingEdit(File(dir, "k.txt").path, null, "keep"))
            val rejected = newPendingEdit(File(dir, "r.txt").path, null, "drop")
            store.stage(rejected)
            // A reverted edit must not be saved; the wait below holds until the file has "keep"
            // and lacks "drop".
            store.revert(rejected.id)
            val saved = File(dir, "pending-edits.json")
            // Saving is not immediate, so the test polls every 20 ms for up to 5 seconds.
            withTimeout(5_000) { while (!saved.isFile || !saved.readText().contains("keep") || saved.readText().contains("drop")) delay(20) }

            // A fresh store with its own checkpoint plays the restart and must load only what the
            // first one saved.
            val restored = PendingEditsStore()
            PendingEditsCheckpoint(restored, fs, platform).start()
            withTimeout(5_000) { while (restored.edits.value.isEmpty()) delay(20) }
            assertEquals(listOf("keep"), restored.edits.value.map { it.newContent })
        } finally {
            // System.setProperty rejects a null value, so a property that was unset is cleared
            // instead.
            if (previous == null) System.clearProperty("seldaro.home") else System.setProperty("seldaro.home", previous)
        }
    }
}
