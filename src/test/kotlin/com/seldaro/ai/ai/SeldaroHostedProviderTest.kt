package com.seldaro.ai.ai

import com.seldaro.ai.MapCredentials
import com.seldaro.ai.stubs.AiVendorStandIn
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.HttpTimeout
import java.net.ServerSocket
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SeldaroHostedProviderTest {
    @Test
    fun `the gateway chats with the session token, and refuses when signed out or unreachable`() = runBlocking {
        val http = HttpClient(Java) { install(HttpTimeout) }
        AiVendorStandIn.start().use { gateway ->
            val base = "http://127.0.0.1:${gateway.port}/v1"
            val hosted = SeldaroHostedProvider(http, MapCredentials("access_token" to "sk-session"), base)
            assertTrue(hosted.isAvailable())
            assertEquals(listOf("stand-in"), hosted.listModels().map { it.id })
            assertEquals("hello gateway", hosted.chat("claude-haiku-4-5", listOf(ChatMessage.User("hello gateway"))).toList().joinToString("") { it.text })

            val signedOut = SeldaroHostedProvider(http, MapCredentials(), base)
            assertFalse(signedOut.isAvailable())
            assertTrue(signedOut.listModels().isEmpty())
            assertThrows<ProviderError.MissingApiKey> { signedOut.chat("m", listOf(ChatMessage.User("hi"))).toList() }
        }
        val closedPort = ServerSocket(0).use { it.localPort }
        val unreachable = SeldaroHostedProvider(http, MapCredentials("access_token" to "sk-session"), "http://127.0.0.1:$closedPort/v1")
        assertTrue(unreachable.listModels().isEmpty())
        assertThrows<Exception> { unreachable.chat("m", listOf(ChatMessage.User("hi"))).toList() }
        http.close()
    }
}
