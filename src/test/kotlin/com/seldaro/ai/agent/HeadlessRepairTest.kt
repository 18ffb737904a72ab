/*
 * Drives runRepairLoop through one failed verification and one repair. The store holds a
 * syntax-broken Python edit; the loop applies it and SelfVerifier checks it with real processes.
 * On failure the edit is rolled back and the callback gets a repair prompt, stages a fixed edit
 * and returns true for another round. The summary records each attempt and whether it was rolled
 * back.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.platform.DesktopFileSystem
import com.seldaro.ai.platform.DesktopProcessRunner
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class HeadlessRepairTest {
    @Test
    fun `a staged edit that fails verification is rolled back, the repair prompt names it, and the repaired edit is kept`(@TempDir dir: File): Unit = runBlocking {
        val file = File(dir, "app.py").apply { writeText("x = 1\n") }
        val fs = DesktopFileSystem()
        val edits = PendingEditsStore()
        // Only staged: the file still holds the original line.
        edits.stage(newPendingEdit(file.path, "x = 1\n", "def broken(:\n"))
        val prompts = mutableListOf<String>()

        // maxRepairAttempts caps the rounds at 2, but only one is used because the second edit
        // verifies.
        val summary = runRepairLoop(edits, fs, SelfVerifier(DesktopProcessRunner()), null, maxRepairAttempts = 2) { prompt ->
            prompts += prompt
            assertEquals("x = 1\n", file.readText()) // the failed edit is off disk again
            // The new edit's original is read from disk, which holds the pre-edit text again after
            // the rollback.
            edits.stage(newPendingEdit(file.path, file.readText(), "def fixed():\n    return 1\n"))
            true
        }

        assertEquals(1, prompts.size)
        // The prompt heads the failing file's section with its path and detected language.
        assertTrue(prompts[0].contains("### ${file.path} (PYTHON)"), prompts[0])
        assertFalse(summary.verificationFailed)
        assertEquals(1, summary.repairTurns)
        // The first attempt was rolled back, the second kept.
        assertEquals(listOf(true, false), summary.attemptLog.map { it.rolledBack })
        assertEquals("def fixed():\n    return 1\n", file.readText())
        assertNull(parseHeadlessArgs(listOf("--prompt", "p", "--repo", dir.path, "--output-dir", "o"))) // --model is required
    }
}
