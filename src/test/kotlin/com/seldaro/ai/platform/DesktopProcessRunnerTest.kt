/*
 * Checks DesktopProcessRunner.execute on a command that writes to both streams and exits nonzero,
 * and on one that outlives its timeout.
 */
package com.seldaro.ai.platform

import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DesktopProcessRunnerTest {
    @Test
    fun runsACommandAndReturnsItsOutput() = runBlocking {
        val result = DesktopProcessRunner().execute(listOf("sh", "-c", "echo hello; echo oops >&2; exit 3"))
        assertEquals(3, result.exitCode)
        assertEquals("hello\n", result.stdout)
        assertEquals("oops\n", result.stderr)
    }

    @Test
    fun killsACommandPastItsTimeout() = runBlocking {
        val result = DesktopProcessRunner().execute(listOf("sleep", "30"), timeoutMs = 300)
        assertTrue(result.timedOut)
        // A killed command is expected to report exit code 124 along with the timedOut flag.
        assertEquals(124, result.exitCode)
    }
}
