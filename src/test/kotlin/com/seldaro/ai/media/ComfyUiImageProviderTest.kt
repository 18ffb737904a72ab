package com.seldaro.ai.media

import com.seldaro.ai.TestHost
import com.seldaro.ai.ai.ProviderError
import com.seldaro.standin.ComfyUiStandIn
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ComfyUiImageProviderTest {
    private val client = HttpClient { install(HttpTimeout) }

    @Test
    fun `an image is queued, polled and fetched as a PNG`() = runBlocking {
        val comfy = ComfyUiStandIn().start()
        try {
            // The base URL is supplied as a lambda and here carries a trailing slash.
            val provider = ComfyUiImageProvider(client, { "http://127.0.0.1:${comfy.port}/" }, pollIntervalMs = 10)
            assertTrue(provider.canGenerateImages())
            val media = provider.generateImage("a red fox", "sdxl")
            assertEquals("image/png", media.mediaType)
            val image = ImageIO.read(Base64.getDecoder().decode(media.base64).inputStream())
            assertEquals(ComfyUiStandIn.colourFor("a red fox"), image.getRGB(0, 0) and 0xffffff)
        } finally {
            comfy.stop()
        }
    }

    @Test
    fun `an execution error ends polling and a dead server reads as unavailable`() = runBlocking {
        TestHost { method, path, _ ->
            when {
                // Any POST, which is the queueing call, returns prompt id p1, and p1's history
                // reports status_str error with empty outputs.
                method == "POST" -> 200 to """{"prompt_id":"p1"}"""
                path.startsWith("/history/p1") -> 200 to """{"p1":{"status":{"status_str":"error"},"outputs":{}}}"""
                else -> 404 to ""
            }
        }.use { host ->
            val provider = ComfyUiImageProvider(client, { host.url }, pollIntervalMs = 10)
            assertThrows<ProviderError.NetworkError> { provider.generateImage("x", "m.ckpt") }
            // The first recorded request is the queueing POST, whose body must carry the model
            // name as ckpt_name.
            assertTrue("\"ckpt_name\":\"m.ckpt\"" in host.requests.first())
        }
        // Nothing listens on port 1, so the availability check returns false instead of throwing.
        assertFalse(ComfyUiImageProvider(client, { "http://127.0.0.1:1" }).canGenerateImages())
    }
}
