/*
 * Checks that EngineProcessManager launches an engine executable, waits until it answers, and
 * shuts it down again. A shell wrapper in the temporary directory stands as the engine binary. The
 * test follows the status moving from Running to Stopped, and follows the PID file in the log
 * directory appearing and then being deleted. A separate EngineClient confirms from outside that
 * the engine answers while running and stops answering after stop().
 */
package com.seldaro.ai.engine

import java.io.File
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class EngineProcessManagerTest {
    @TempDir lateinit var dir: File

    @Test
    fun startsTheEngineWaitsUntilHealthyAndStopsIt() = runBlocking {
        // The stand-in engine script needs the class path; the wrapper hands it on.
        val bin = File(dir, "seldaro-ai-engine")
        // The class path and script path sit in single quotes so spaces in them survive the shell,
        // and "$@" forwards the manager's arguments unchanged.
        bin.writeText("#!/bin/sh\nSELDARO_CLASSPATH='${System.getProperty("java.class.path")}' exec '${File("stubs/bin/seldaro-ai-engine").absolutePath}' \"\$@\"\n")
        // Without the execute bit the manager could not launch the wrapper.
        bin.setExecutable(true)
        val port = ServerSocket(0).use { it.localPort }
        val sock = File(dir, "engine.sock").path
        // The empty search path and candidate lists leave engineBinaryPath as the only location
        // passed in.
        val manager = EngineProcessManager(
            engineBinaryPath = bin.path, socketPath = sock, modelDirectory = dir.path, httpPort = port,
            binarySearchPaths = emptyList(), logDir = File(dir, "logs"), bundledBinaryCandidates = emptyList(), appBuiltAt = null,
        )
        // start() has returned by the next line, which already expects Running.
        manager.start()
        assertEquals(EngineStatus.Running, manager.status)
        assertTrue(File(dir, "logs/${EngineProcessManager.PID_FILE_NAME}").isFile)
        val client = EngineClient(socketPath = sock, httpPort = port)
        assertTrue(client.isAvailable())
        manager.stop()
        assertEquals(EngineStatus.Stopped, manager.status)
        assertFalse(client.isAvailable())
        assertFalse(File(dir, "logs/${EngineProcessManager.PID_FILE_NAME}").exists())
        client.close()
    }
}
