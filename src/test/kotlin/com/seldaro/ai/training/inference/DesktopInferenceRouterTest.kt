/*
 * Checks how the desktop inference router picks an engine for a registered local model. One test
 * wires a llama-server sidecar whose binary is a shell script, written by the test toolchain on
 * demand, that execs the server from stubs/bin with the test's class path; it then chats through
 * the provider and unloads. The other test builds the router with only the in-process engine and
 * checks, by refusal code, which models it runs and which it refuses. Models are tiny GGUF files
 * of a chosen architecture, copied into a registry under the per-test temporary directory.
 */
package com.seldaro.ai.training.inference

import com.seldaro.ai.ai.ChatMessage
import com.seldaro.ai.ai.SeldaroLocalLlmProvider
import com.seldaro.ai.engine.NoopLocalModelManager
import com.seldaro.ai.engine.inference.ModelLoadException
import com.seldaro.ai.engine.inference.RouteDecision
import com.seldaro.ai.engine.registry.DesktopLocalModelRegistry
import com.seldaro.ai.engine.registry.ImportMode
import com.seldaro.ai.engine.registry.ImportProgress
import com.seldaro.ai.engine.registry.ImportRequest
import com.seldaro.ai.engine.tinyGguf
import com.seldaro.ai.llama.DesktopLlamaEngine
import com.seldaro.ai.runtime.LlamaPaths
import com.seldaro.ai.runtime.LlamaToolchain
import com.seldaro.ai.runtime.LlamaToolchainStatus
import com.seldaro.ai.training.ProvisionProgress
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class DesktopInferenceRouterTest {
    /**
     * JUnit injects a fresh directory for each test and removes it afterwards.
     */
    @TempDir lateinit var dir: File

    /** A llama.cpp runtime whose llama-server is the stand-in in stubs/bin. */
    private inner class StandInToolchain : LlamaToolchain {
        /**
         * Nothing in this class moves the status off Absent.
         */
        override val status: StateFlow<LlamaToolchainStatus> = MutableStateFlow(LlamaToolchainStatus.Absent)
        /**
         * Rewrites the script on every call; SELDARO_CLASSPATH carries this JVM's class path to
         * the launched program, and "$@" passes the sidecar's arguments through unchanged.
         */
        override fun paths(): LlamaPaths {
            val bin = File(dir, "bin/llama-server")
            bin.parentFile.mkdirs()
            bin.writeText("#!/bin/sh\nSELDARO_CLASSPATH='${System.getProperty("java.class.path")}' exec '${File("stubs/bin/llama-server").absolutePath}' \"\$@\"\n")
            bin.setExecutable(true)
            // The script's folder fills two of the slots; every other field is empty or null.
            return LlamaPaths(bin.path, "", "", null, bin.parent, bin.parent, null, null, "b0", "cpu")
        }
        override fun ensure(): Flow<ProvisionProgress> = emptyFlow()
        override fun libraryEnv(): Map<String, String> = emptyMap()
        override fun architectures(): Set<String>? = null
    }

    private fun register(registry: DesktopLocalModelRegistry, name: String, arch: String): String = runBlocking {
        val file = File(dir, "$name.gguf").apply { writeBytes(tinyGguf(arch = arch)) }
        // Import emits progress, and its last item must be Done, whose record id is returned.
        assertIs<ImportProgress.Done>(registry.import(ImportRequest(file.path, ImportMode.COPY)).last()).record.id
    }

    @Test
    fun chatWithALocalModelGoesThroughTheLlamaServerSidecar() = runBlocking {
        val registry = DesktopLocalModelRegistry(File(dir, "models"))
        val id = register(registry, "tiny", "llama")
        val toolchain = StandInToolchain()
        // use closes the sidecar when the block ends, even if an assertion fails.
        LlamaServerSidecar(toolchain, File(dir, "sidecar")).use { sidecar ->
            val router = DesktopInferenceRouter(registry, DesktopLlamaEngine(), SidecarLlamaEngine(sidecar), toolchain)
            val provider = SeldaroLocalLlmProvider(DesktopLlamaEngine(), NoopLocalModelManager(), registry, router)
            assertEquals(listOf(id), provider.listModels().map { it.id })
            // maxTokens = 2 caps the reply, and the expected text is the prompt's first two words.
            val chunks = provider.chat(id, listOf(ChatMessage.User("hello local model")), emptyList(), maxTokens = 2).toList()
            assertEquals("hello local", chunks.joinToString("") { it.text })
            assertEquals("stop", chunks.last().finishReason)
            // The model must have been loaded by the sidecar runtime, compared by its wire name.
            assertEquals(InferenceRuntime.SIDECAR.wire, router.loadedBy(id))
            router.unloadAll()
            // After unloadAll neither the router nor the sidecar holds a model.
            assertNull(router.loadedModelId.value)
            assertEquals(false, sidecar.isLoaded.value)
        }
    }

    @Test
    fun withoutTheRuntimeOnlyKnownArchitecturesRunInProcess() = runBlocking {
        val registry = DesktopLocalModelRegistry(File(dir, "models"))
        val known = register(registry, "known", "llama")
        val odd = register(registry, "odd", "no-such-arch")
        // With no sidecar engine or toolchain, only the in-process engine is available.
        val router = DesktopInferenceRouter(registry, DesktopLlamaEngine())
        assertIs<RouteDecision.InProcess>(router.route(known))
        assertEquals("inference_runtime_missing", assertIs<RouteDecision.Refused>(router.route(odd)).code)
        // An id that the registry does not hold is refused as model_not_found.
        assertEquals("model_not_found", assertIs<RouteDecision.Refused>(router.route("absent")).code)
        // engineFor turns the same refusal into a ModelLoadException carrying the same code.
        assertEquals("inference_runtime_missing", assertFailsWith<ModelLoadException> { router.engineFor(odd) }.code)
    }
}
