package com.seldaro.ai.mesh

import com.russhwolf.settings.PropertiesSettings
import com.seldaro.ai.MapCredentials
import com.seldaro.ai.ai.ChatMessage
import com.seldaro.ai.ai.LocalMLProvider
import com.seldaro.ai.ai.MeshProvider
import com.seldaro.ai.ai.ProviderError
import com.seldaro.ai.auth.InMemorySubscriptionRepository
import com.seldaro.ai.engine.EngineClient
import com.seldaro.ai.engine.EngineProcessManager
import com.seldaro.ai.engine.tinyGguf
import com.seldaro.standin.engine.startEngineStandIn
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.http.URLProtocol
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.io.File
import java.net.ServerSocket
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** A chat crosses a loopback mesh relay from the client side to this machine's serving side and back. */
class MeshChatTest {
    @TempDir lateinit var dir: File

    @Test
    fun `a mesh chat is answered by the serving device, and private mode keeps it local`() = runBlocking {
        File(dir, "models").mkdirs()
        File(dir, "models/tiny.gguf").writeBytes(tinyGguf())
        val enginePort = ServerSocket(0).use { it.localPort }
        val engine = startEngineStandIn(arrayOf("--socket-path", "$dir/engine.sock", "--http-port", "$enginePort", "--model-dir", "$dir/models"))
        val engineClient = EngineClient(socketPath = "$dir/engine.sock", httpPort = enginePort)
        // The mesh host stand-in: every text frame goes to the other connected devices.
        val sessions = CopyOnWriteArrayList<DefaultWebSocketServerSession>()
        val relay = embeddedServer(io.ktor.server.cio.CIO, port = 0, host = "127.0.0.1") {
            install(io.ktor.server.websocket.WebSockets)
            routing {
                webSocket("/ws/mesh") {
                    // Sessions are removed in finally, so a closed socket never receives forwarded
                    // frames.
                    sessions += this
                    try {
                        for (frame in incoming) if (frame is Frame.Text) {
                            val text = frame.readText()
                            // The identity check keeps a frame from echoing back to its sender;
                            // with two devices connected, each frame reaches exactly the other
                            // one.
                            sessions.filter { it !== this }.forEach { it.send(Frame.Text(text)) }
                        }
                    } finally { sessions -= this }
                }
            }
        }.start()
        // The relay was started on port 0, so its real port is read back from the resolved
        // connector.
        val relayPort = relay.engine.resolvedConnectors().first().port
        val http = HttpClient(Java) {
            install(io.ktor.client.plugins.websocket.WebSockets)
            // Rewrites protocol, host and port on every request, including each channel's
            // WebSocket handshake.
            install(createClientPlugin("toRelay") {
                onRequest { request, _ ->
                    request.url.protocol = URLProtocol.WS
                    request.url.host = "127.0.0.1"
                    request.url.port = relayPort
                }
            })
        }
        // Both channels share one token and differ only in device_id, which separates the serving
        // device from the requesting one.
        val servingChannel = WebSocketMeshControlChannel(http, MapCredentials("access_token" to "t", "device_id" to "server"))
        val clientChannel = WebSocketMeshControlChannel(http, MapCredentials("access_token" to "t", "device_id" to "client"))
        val serving = DesktopMeshServingControl(
            meshControlChannel = servingChannel,
            localApiBridge = LocalMlEngineBridge(LocalMLProvider(engineClient), listOf("swift-engine")),
            engineProcessManager = EngineProcessManager(),
            credentialStorage = MapCredentials("access_token" to "t"),
            subscriptionRepository = InMemorySubscriptionRepository(),
            settings = PropertiesSettings(Properties()),
        )
        try {
            // The model is loaded before serving is enabled, so the engine can answer the chat
            // immediately.
            assertTrue(engineClient.loadModel("tiny"))
            serving.enable()
            val mesh = MeshProvider(clientChannel, InMemorySubscriptionRepository(), privateModeSource = { false })
            assertTrue(mesh.isAvailable())
            val reply = mesh.chat("tiny", listOf(ChatMessage.User("hello mesh"))).toList().joinToString("") { it.text }
            assertTrue("hello mesh" in reply, reply)

            // Same channel, but private mode is on: the provider reports itself unavailable, and
            // collecting with toList surfaces NotAvailable whether the call or the flow raises it.
            val private = MeshProvider(clientChannel, InMemorySubscriptionRepository(), privateModeSource = { true })
            assertFalse(private.isAvailable())
            assertThrows<ProviderError.NotAvailable> { private.chat("tiny", listOf(ChatMessage.User("secret"))).toList() }
        } finally {
            // Serving is disabled while its channel is still open, before the channels, client,
            // relay and engine are closed.
            serving.disable()
            servingChannel.close(); clientChannel.close()
            http.close(); relay.stop(0, 0); engineClient.close(); engine.stop(0)
        }
        // Without this the try expression's value would be the block's result, and a JUnit test
        // method must return void.
        Unit
    }
}
