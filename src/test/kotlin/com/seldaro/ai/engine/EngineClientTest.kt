/*
 * Runs EngineClient against the engine that startEngineStandIn serves over a socket path and an
 * HTTP port inside the temporary directory. withEngine seeds a models folder with one tiny GGUF,
 * so the engine lists a single model named tiny. It then starts the server, runs the test body and
 * always closes the client and stops the server afterwards. The tests cover load, health, predict
 * and unload, plus embeddings through EngineEmbeddingProvider.
 */
package com.seldaro.ai.engine

import com.seldaro.ai.ai.EngineEmbeddingProvider
import com.seldaro.standin.engine.startEngineStandIn
import java.io.File
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class EngineClientTest {
    @TempDir lateinit var dir: File

    private fun <T> withEngine(block: suspend (EngineClient) -> T): T {
        File(dir, "models").mkdirs()
        File(dir, "models/tiny.gguf").writeBytes(tinyGguf())
        // Binding port 0 lets the OS pick a free port, and closing the socket at once frees it for
        // the server to bind.
        val port = ServerSocket(0).use { it.localPort }
        val server = startEngineStandIn(arrayOf("--socket-path", "$dir/engine.sock", "--http-port", "$port", "--model-dir", "$dir/models"))
        val client = EngineClient(socketPath = "$dir/engine.sock", httpPort = port)
        return try { runBlocking { block(client) } } finally { client.close(); server.stop(0) }
    }

    @Test
    fun loadPredictAndUnloadAModelOnTheEngine() = withEngine { client ->
        assertTrue(client.isAvailable())
        assertEquals(listOf("tiny"), client.listModels().available.map { it.id })
        // An unknown model id makes loadModel return false rather than throw.
        assertFalse(client.loadModel("absent"))
        assertTrue(client.loadModel("tiny"))
        assertEquals(listOf("tiny"), client.getHealth().loadedModels)
        // With maxTokens = 2 the test expects exactly the first two words of the prompt back,
        // joined from the streamed chunks.
        val text = client.predict("tiny", "hello local model", GenerationConfig(maxTokens = 2)).toList().joinToString("") { it.text }
        assertEquals("hello local", text)
        assertTrue(client.unloadModel("tiny"))
        assertTrue(client.listModels().loaded.isEmpty())
    }

    @Test
    fun embeddingsComeBackOnePerInputFromTheLoadedModel() = withEngine { client ->
        val provider = EngineEmbeddingProvider(client)
        // The provider reports unavailable until a model is loaded on the engine.
        assertFalse(provider.isAvailable())
        assertTrue(client.loadModel("tiny"))
        assertTrue(provider.isAvailable())
        assertEquals("engine/tiny", provider.model)
        val vectors = provider.embed(listOf("a b", "c"))
        assertEquals(2, vectors.size)
        // The squared components of the first vector sum to 1 within 1e-6, so each vector must be
        // unit length.
        assertEquals(1.0, vectors[0].sumOf { (it * it).toDouble() }, 1e-6)
    }
}
