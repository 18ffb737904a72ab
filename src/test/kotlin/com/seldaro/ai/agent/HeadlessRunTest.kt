/*
 * Runs runHeadless end to end against the local server AiVendorStandIn starts.
 * DesktopCredentialStorage points the openai provider at that server, whose reply to the prompt
 * leads to a write_file call. With autoApprove the write is applied, verified and reported in four
 * files in the output folder. SeldaroSDK.stop and clearing seldaro.home sit in finally, so they
 * run even when an assertion fails.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.platform.DesktopCredentialStorage
import com.seldaro.ai.stubs.AiVendorStandIn
import com.seldaro.core.di.SeldaroSDK
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** One headless run against the vendor stand-in: a staged write is applied, verified and reported. */
class HeadlessRunTest {
    @TempDir lateinit var dir: File

    @Test
    fun `an auto-approved run applies a verified edit, writes the four outputs and exits 0`() {
        System.setProperty("seldaro.home", File(dir, "home").path)
        AiVendorStandIn.start().use { standIn ->
            try {
                DesktopCredentialStorage().apply {
                    set("openai_api_key", "sk-test")
                    set("openai_base_url", "http://127.0.0.1:${standIn.port}/v1")
                }
                val repo = File(dir, "repo").apply { mkdirs() }
                val out = File(dir, "out")
                val target = File(repo, "hello.py")
                // The prompt asks for one write_file call with the target's absolute path and
                // content.
                val prompt = """call write_file {"path":"${target.path}","content":"print(1)\n"}"""
                // maxToolCalls 1 allows just that call, and autoApprove lets the write through
                // with no approval prompt.
                val config = HeadlessConfig(prompt, null, repo.path, "gpt-4o-mini", "openai", out.path,
                    autoApprove = true, maxToolCalls = 1)

                assertEquals(EXIT_OK, runHeadless(config, prompt, repo.absolutePath))
                assertEquals("print(1)\n", target.readText())
                // The listing is sorted because directory order is not guaranteed.
                assertEquals(listOf("patch.diff", "repair.json", "transcript.json", "verification.json"), out.list()!!.sorted())
                // The diff shows the added line.
                assertTrue("+print(1)" in File(out, "patch.diff").readText())
                // verification.json reports outcome ok for the applied edit.
                assertTrue("\"outcome\":\"ok\"" in File(out, "verification.json").readText())
            } finally {
                SeldaroSDK.stop()
                System.clearProperty("seldaro.home")
            }
        }
    }
}
