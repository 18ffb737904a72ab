/*
 * Starts the SDK with temporary home directories and runs the real startup path for the managed
 * engine. An executable launcher script goes where the app looks for the engine, and a model file
 * goes into the models folder. startManagedEngine then launches the process. The health registry
 * must then report it running and the engine client must list the model. The finally block stops
 * the engine and the SDK, then restores the system properties and deletes the home.
 */
package com.seldaro.ai.di

import com.seldaro.ai.engine.EngineClient
import com.seldaro.ai.engine.EngineProcessManager
import com.seldaro.ai.initSeldaroSdk
import com.seldaro.ai.platform.ServerHealthRegistry
import com.seldaro.ai.platform.ServerState
import com.seldaro.ai.startManagedEngine
import com.seldaro.core.app.AppStartupConfig
import com.seldaro.core.di.SeldaroSDK
import java.io.File
import java.net.ServerSocket
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.koin.core.context.GlobalContext

class EngineAtStartTest {
    private val home: File = kotlin.io.path.createTempDirectory("engine-start").toFile()

    @Test
    fun `the app starts the engine on the models folder, whose models the engine lists`() {
        // Saved so finally can restore the JVM's real user home.
        val userHome = System.getProperty("user.home")
        // The engine is found in ~/.seldaro-ai/bin (the stand-in, given the class path) and logs there.
        File(home, "user/.seldaro-ai/bin/seldaro-ai-engine").apply {
            parentFile.mkdirs()
            // The script exports the test's class path as SELDARO_CLASSPATH and execs the script
            // under stubs/bin. The quoted "$@" forwards every argument unchanged.
            writeText("#!/bin/sh\nSELDARO_CLASSPATH='${System.getProperty("java.class.path")}' exec '${File("stubs/bin/seldaro-ai-engine").absolutePath}' \"\$@\"\n")
            setExecutable(true)
        }
        System.setProperty("user.home", File(home, "user").path)
        System.setProperty("seldaro.home", home.path)
        // ServerSocket(0) takes a free port from the OS and closes it right away, so the engine
        // can bind that port.
        System.setProperty("seldaro.engine.port", ServerSocket(0).use { it.localPort }.toString())
        try {
            initSeldaroSdk(AppStartupConfig(appName = "Seldaro AI"))
            val koin = GlobalContext.get()
            // The model is written after SDK start but before the engine starts. The engine lists
            // it as "tiny", the file name without .gguf.
            File(home, "models/tiny.gguf").apply { parentFile.mkdirs(); writeText("GGUF") }
            runBlocking { startManagedEngine(koin) }
            assertEquals(ServerState.Running, koin.get<ServerHealthRegistry>().snapshot.value.engineProcess)
            assertEquals(listOf("tiny"), runBlocking { koin.get<EngineClient>().listModels() }.available.map { it.id })
        } finally {
            // getOrNull avoids a second failure when startup threw before Koin existed. The engine
            // is stopped while the SDK still provides its manager.
            runBlocking { GlobalContext.getOrNull()?.get<EngineProcessManager>()?.stop() }
            SeldaroSDK.stop()
            System.setProperty("user.home", userHome)
            System.clearProperty("seldaro.home")
            System.clearProperty("seldaro.engine.port")
            home.deleteRecursively()
        }
    }
}
