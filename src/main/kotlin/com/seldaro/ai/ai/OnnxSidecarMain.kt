package com.seldaro.ai.ai

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import java.net.InetSocketAddress

/**
 * The child JVM that [SidecarOnnxEmbeddingProvider] starts with `--models-dir <dir>`. It serves
 * the in-process [OnnxEmbeddingProvider] on a free loopback port: `GET /health` and
 * `POST /embed` ([SidecarEmbedRequest] → [SidecarEmbedResponse], or [SidecarErrorResponse] with
 * status 500). Once listening it prints `ONNX_SIDECAR_READY port=<n>` on stdout.
 */
object OnnxSidecarMain {
    private val json = Json { ignoreUnknownKeys = true }

    @JvmStatic
    fun main(args: Array<String>) {
        // Takes the value after --models-dir. Without the flag, indexOf gives -1 and getOrNull(0)
        // would return the first argument, which the takeIf check rejects; a trailing flag with no
        // value also ends in the usage error.
        val modelsDir = args.toList().let { a -> a.getOrNull(a.indexOf("--models-dir") + 1) }
            ?.takeIf { "--models-dir" in args }
            ?: error("usage: OnnxSidecarMain --models-dir <dir>")
        val embedder = OnnxEmbeddingProvider(modelsDir)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/health") { ex -> ex.use { send(it, 200, """{"status":"ok"}""") } }
        server.createContext("/embed") { ex -> ex.use { embed(it, embedder) } }
        server.start()
        println("ONNX_SIDECAR_READY port=${server.address.port}")
        // Flushing makes the ready line reach the parent at once even when stdout is buffered.
        System.out.flush()
    }

    private fun embed(ex: HttpExchange, embedder: OnnxEmbeddingProvider) {
        try {
            val request = json.decodeFromString(SidecarEmbedRequest.serializer(), ex.requestBody.readBytes().decodeToString())
            val vectors = runBlocking { embedder.embed(request.texts) }
            send(ex, 200, json.encodeToString(SidecarEmbedResponse.serializer(), SidecarEmbedResponse(vectors.map { it.toList() })))
        } catch (e: Exception) {
            send(ex, 500, json.encodeToString(SidecarErrorResponse.serializer(), SidecarErrorResponse(e.message ?: e.toString())))
        }
    }

    private fun send(ex: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
