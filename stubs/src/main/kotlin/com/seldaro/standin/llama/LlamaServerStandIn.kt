// Stand-in for llama.cpp's `llama-server` program, which can't be had here. It answers `--version`
// (build number from LLAMA_STANDIN_BUILD, default 0) and `--list-devices` (one CPU0 device), and
// otherwise takes the serving command line (-m, --host, --port, -c, --alias), refuses a model file
// that is not GGUF, and serves /health, /props, /v1/chat/completions and /completion on the given
// port, with the Bearer key from LLAMA_API_KEY. It runs no model: a chat streams the last user
// message's words back, a completion streams the prompt's words back, up to the token limit.
package com.seldaro.standin.llama

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlin.system.exitProcess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

fun main(args: Array<String>) {
    val build = System.getenv("LLAMA_STANDIN_BUILD") ?: "0"
    when {
        "--version" in args -> println("version: $build (standin)")
        "--list-devices" in args -> println("Available devices:\n  CPU0: stand-in CPU (0 MiB, 0 MiB free)")
        else -> {
            val failure = startLlamaServerStandIn(args, System.getenv("LLAMA_API_KEY"), build)
            if (failure != null) {
                System.err.println(failure)
                exitProcess(1)
            }
            println("main: server is listening on http://${arg(args, "--host") ?: "127.0.0.1"}:${arg(args, "--port")}")
            System.out.flush()
        }
    }
}

private fun arg(args: Array<String>, name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }

/** Starts serving; returns the error line when the model can't be opened, else null. */
fun startLlamaServerStandIn(args: Array<String>, apiKey: String?, build: String = "0"): String? {
    val model = arg(args, "-m")?.let(::File)
    if (model == null || !model.isFile || model.inputStream().use { String(it.readNBytes(4)) } != "GGUF") {
        return "llama_model_load: error loading model: failed to open GGUF file '${model?.path}'"
    }
    val port = arg(args, "--port")?.toIntOrNull() ?: 8080
    val ctx = arg(args, "-c")?.toIntOrNull() ?: 4096
    val alias = arg(args, "--alias") ?: model.name
    val server = HttpServer.create(InetSocketAddress(arg(args, "--host") ?: "127.0.0.1", port), 0)

    fun HttpExchange.reply(status: Int, body: String) {
        responseHeaders.add("Content-Type", "application/json")
        val bytes = body.encodeToByteArray()
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }
    fun HttpExchange.authorized(): Boolean {
        if (apiKey == null || requestHeaders.getFirst("Authorization") == "Bearer $apiKey") return true
        reply(401, """{"error":{"message":"Invalid API Key","type":"authentication_error"}}""")
        return false
    }
    fun HttpExchange.json(): JsonObject = Json.parseToJsonElement(requestBody.readBytes().decodeToString()).jsonObject
    fun HttpExchange.stream(events: List<JsonObject>, done: Boolean) {
        responseHeaders.add("Content-Type", "text/event-stream")
        sendResponseHeaders(200, 0)
        responseBody.use { out ->
            events.forEach { out.write("data: $it\n\n".encodeToByteArray()); out.flush() }
            if (done) out.write("data: [DONE]\n\n".encodeToByteArray())
        }
    }

    server.createContext("/health") { ex -> ex.reply(200, """{"status":"ok"}""") }
    server.createContext("/props") { ex ->
        if (!ex.authorized()) return@createContext
        ex.reply(200, buildJsonObject {
            putJsonObject("default_generation_settings") { put("n_ctx", ctx) }
            put("build_info", "b$build-standin")
            put("model_path", model.path)
        }.toString())
    }
    server.createContext("/v1/chat/completions") { ex ->
        if (!ex.authorized()) return@createContext
        val body = ex.json()
        val last = body["messages"]?.jsonArray?.lastOrNull { it.jsonObject["role"]?.jsonPrimitive?.contentOrNull == "user" }
        val limit = (body["max_tokens"] ?: body["n_predict"])?.jsonPrimitive?.intOrNull
        val (pieces, finish) = limited(words(last?.jsonObject?.get("content")?.jsonPrimitive?.contentOrNull.orEmpty()), limit)
        if (body["stream"]?.jsonPrimitive?.booleanOrNull == true) {
            fun chunk(content: String?, reason: String?) = buildJsonObject {
                put("object", "chat.completion.chunk"); put("model", alias)
                put("choices", buildJsonArray {
                    add(buildJsonObject {
                        put("index", 0)
                        putJsonObject("delta") { content?.let { put("content", it) } }
                        put("finish_reason", reason?.let(::JsonPrimitive) ?: kotlinx.serialization.json.JsonNull)
                    })
                })
            }
            // The chunks carry only content deltas and a final finish reason. llama-server's
            // OpenAI-style stream also sends the assistant role in its first delta and gives each
            // chunk an id and a created time.
            ex.stream(pieces.map { chunk(it, null) } + chunk(null, finish), done = true)
        } else {
            // This reply holds only object, model and one choice. llama-server's OpenAI-style
            // answer also carries id, created and a usage block with token counts.
            ex.reply(200, buildJsonObject {
                put("object", "chat.completion"); put("model", alias)
                put("choices", buildJsonArray {
                    add(buildJsonObject {
                        put("index", 0)
                        putJsonObject("message") { put("role", "assistant"); put("content", pieces.joinToString("")) }
                        put("finish_reason", finish)
                    })
                })
            }.toString())
        }
    }
    server.createContext("/completion") { ex ->
        if (!ex.authorized()) return@createContext
        val body = ex.json()
        val (pieces, finish) = limited(words(body["prompt"]?.jsonPrimitive?.contentOrNull.orEmpty()), body["n_predict"]?.jsonPrimitive?.intOrNull)
        val stopType = if (finish == "length") "limit" else "eos"
        if (body["stream"]?.jsonPrimitive?.booleanOrNull == true) {
            ex.stream(pieces.map { p -> buildJsonObject { put("content", p); put("stop", false) } } +
                buildJsonObject { put("content", ""); put("stop", true); put("stop_type", stopType) }, done = false)
        } else {
            // Only content, stop and stop_type are returned. llama-server's /completion answer
            // also carries fields such as tokens_predicted, timings and generation_settings.
            ex.reply(200, buildJsonObject { put("content", pieces.joinToString("")); put("stop", true); put("stop_type", stopType) }.toString())
        }
    }
    server.start()
    return null
}

/** The words as streamed pieces (a space before all but the first), cut at [limit] with finish reason `length`. */
private fun limited(words: List<String>, limit: Int?): Pair<List<String>, String> {
    val pieces = words.mapIndexed { i, w -> if (i == 0) w else " $w" }
    return if (limit != null && limit >= 0 && pieces.size > limit) pieces.take(limit) to "length" else pieces to "stop"
}

private fun words(text: String): List<String> = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
