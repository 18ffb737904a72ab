/*
 * Checks that the desktop llama engine refuses bad or unsupported model files with a specific
 * `ModelLoadException` code and stays unloaded afterwards. The files are built by `tinyGguf` in a
 * temporary directory.
 */
package com.seldaro.ai.llama

import com.seldaro.ai.engine.inference.ModelLoadException
import com.seldaro.ai.engine.tinyGguf
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class DesktopLlamaEngineTest {
    @TempDir lateinit var dir: File

    /**
     * Runs `load` to completion and returns the refusal code; the test fails if `load` succeeds or
     * throws any other type.
     */
    private fun refusal(engine: LlamaEngine, path: String, config: LlamaConfig = LlamaConfig()): String =
        assertFailsWith<ModelLoadException> { runBlocking { engine.load("m", path, config) } }.code

    @Test
    fun badAndUnsupportedModelsAreRefusedWithoutLoading() {
        val engine = DesktopLlamaEngine()
        fun file(name: String, bytes: ByteArray) = File(dir, name).apply { writeBytes(bytes) }.path
        assertEquals("file_missing", refusal(engine, File(dir, "absent.gguf").path))
        assertEquals("arch_unsupported", refusal(engine, file("odd.gguf", tinyGguf(arch = "no-such-arch"))))
        assertEquals("adapter_not_model", refusal(engine, file("lora.gguf", tinyGguf(type = "adapter"))))
        val two = listOf(LoraAdapter("a.gguf", 1f), LoraAdapter("b.gguf", 1f))
        // A valid model with two LoRA adapters configured is refused with `sidecar_required`.
        assertEquals("sidecar_required", refusal(engine, file("m.gguf", tinyGguf()), LlamaConfig(loraAdapters = two)))
        // A known architecture with no tensors passes the preflight and is refused by llama.cpp itself.
        assertEquals("model_load_failed", refusal(engine, file("empty.gguf", tinyGguf())))
        // After every refusal the engine reports nothing loaded and no model id.
        assertFalse(engine.isLoaded.value)
        assertEquals(null, engine.loadedModelId.value)
    }
}
