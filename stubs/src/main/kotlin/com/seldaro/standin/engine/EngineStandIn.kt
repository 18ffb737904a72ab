// Stand-in for the native `seldaro-ai-engine` program, which can't be had here. It takes the same
// command line (--socket-path, --http-port, --model-dir), prints the version line, creates the
// socket file the manager waits for, and serves /health, /models, /models/load|unload|warmup,
// /embeddings and /predict over HTTP on localhost. It runs no model: /predict streams the prompt's
// own words back as NDJSON tokens, /embeddings hashes words into a fixed-size unit vector.
package com.seldaro.standin.engine

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

const val ENGINE_STAND_IN_VERSION = "0.0.0-standin"
private const val EMBEDDING_DIM = 64

fun main(args: Array<String>) {
    println("Seldaro AI Engine v$ENGINE_STAND_IN_VERSION")
    System.out.flush()
    startEngineStandIn(args)
}

/** Parses the engine's command line, creates the socket file and starts serving; returns the server. */
fun startEngineStandIn(args: Array<String>): HttpServer {
    fun arg(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val port = arg("--http-port")?.toIntOrNull() ?: 8089
    val modelDir = arg("--model-dir")?.let(::File)
    arg("--socket-path")?.let { File(it).apply { parentFile?.mkdirs() }.writeText("") }
    val loaded = ConcurrentHashMap.newKeySet<String>()
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    fun available(): Map<String, File> = modelDir?.listFiles().orEmpty().mapNotNull { f ->
        when {
            f.isDirectory && File(f, "version.json").isFile -> f.name to f
            f.isFile && f.name.endsWith(".gguf") -> f.nameWithoutExtension to f
            else -> null
        }
    }.toMap()

    fun HttpExchange.reply(status: Int, body: String, type: String = "application/json") {
        responseHeaders.add("Content-Type", type)
        val bytes = body.encodeToByteArray()
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }
    fun HttpExchange.json(): JsonObject = Json.parseToJsonElement(requestBody.readBytes().decodeToString()).jsonObject

    server.createContext("/health") { ex ->
        ex.reply(200, buildJsonObject {
            put("status", "ok")
            put("loaded_models", buildJsonArray { loaded.forEach { add(kotlinx.serialization.json.JsonPrimitive(it)) } })
            put("memory_usage_mb", 0.0)
        }.toString())
    }
    server.createContext("/models") { ex ->
        val path = ex.requestURI.path.removePrefix("/models").trim('/')
        if (path.isEmpty()) {
            ex.reply(200, buildJsonObject {
                put("available", buildJsonArray {
                    available().forEach { (id, f) ->
                        add(buildJsonObject {
                            put("id", id); put("name", id)
                            put("size_bytes", f.walkTopDown().filter { it.isFile }.sumOf { it.length() })
                            put("capabilities", buildJsonArray { })
                        })
                    }
                })
                put("loaded", buildJsonArray { loaded.forEach { add(kotlinx.serialization.json.JsonPrimitive(it)) } })
            }.toString())
            return@createContext
        }
        val id = ex.json()["model_id"]?.jsonPrimitive?.contentOrNull.orEmpty()
        when (path) {
            "load", "warmup" -> if (id in available()) {
                loaded += id
                ex.reply(200, """{"status":"ok"}""")
            } else {
                ex.reply(404, """{"error":"model '$id' not found"}""")
            }
            "unload" -> ex.reply(if (loaded.remove(id)) 200 else 404, """{"status":"ok"}""")
            else -> ex.reply(404, """{"error":"not found"}""")
        }
    }
    server.createContext("/embeddings") { ex ->
        val body = ex.json()
        val model = body["model"]?.jsonPrimitive?.contentOrNull.orEmpty()
        val input = body["input"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
        // Counts whitespace-separated words, because no tokenizer is run. For example, inputs "a
        // b" and "c" give 3 for both prompt_tokens and total_tokens.
        val tokens = input.sumOf { words(it).size }
        ex.reply(200, buildJsonObject {
            put("embeddings", buildJsonArray { input.forEach { text -> add(buildJsonArray { embed(text).forEach { add(kotlinx.serialization.json.JsonPrimitive(it)) } }) } })
            put("model", model)
            put("usage", buildJsonObject { put("prompt_tokens", tokens); put("total_tokens", tokens) })
        }.toString())
    }
    server.createContext("/predict") { ex ->
        val body = ex.json()
        val id = body["model_id"]?.jsonPrimitive?.contentOrNull.orEmpty()
        if (id !in loaded) {
            ex.reply(409, """{"error":"model '$id' is not loaded"}""")
            return@createContext
        }
        val max = body["config"]?.jsonObject?.get("max_tokens")?.jsonPrimitive?.intOrNull ?: 512
        val requestId = UUID.randomUUID().toString()
        ex.responseHeaders.add("Content-Type", "application/x-ndjson")
        ex.sendResponseHeaders(200, 0)
        // Each word up to max_tokens becomes one line. Its token_id is only the word's 1-based
        // position, not an id that a model produced.
        ex.responseBody.use { out ->
            words(body["input"]?.jsonPrimitive?.contentOrNull.orEmpty()).take(max).forEachIndexed { i, w ->
                val line = buildJsonObject { put("text", if (i == 0) w else " $w"); put("token_id", i + 1); put("request_id", requestId) }
                out.write((line.toString() + "\n").encodeToByteArray())
                out.flush()
            }
        }
    }
    server.start()
    return server
}

private fun words(text: String): List<String> = text.split(Regex("\\s+")).filter { it.isNotEmpty() }

/** Hashes each lower-cased word into one of [EMBEDDING_DIM] buckets and scales the counts to unit length. */
private fun embed(text: String): List<Double> {
    val v = DoubleArray(EMBEDDING_DIM)
    words(text.lowercase()).forEach { v[Math.floorMod(it.hashCode(), EMBEDDING_DIM)] += 1.0 }
    val norm = sqrt(v.sumOf { it * it }).takeIf { it > 0 } ?: 1.0
    return v.map { it / norm }
}
