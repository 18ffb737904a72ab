// Stand-in for the AI vendor hosts the providers call (OpenAI-compatible chat completions, the
// Anthropic Messages API and Ollama), which can't be reached here. It answers from the request by plain rules: it echoes the
// last user message; asked "call <tool> <json arguments>" (the message's last line, from a line start) with that tool
// offered, it calls the tool; it embeds text by a deterministic hash. Point the providers at it with the settings
// `openai_base_url`, `mistral_base_url`, `claude_base_url` (http://127.0.0.1:<port>/v1) and
// `ollama_base_url` (http://127.0.0.1:<port>). An Ollama pull of a well-formed name adds it to
// the library that /api/tags lists.
package com.seldaro.ai.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.net.InetSocketAddress
import java.security.MessageDigest

class AiVendorStandIn private constructor(private val server: HttpServer) : AutoCloseable {
    /** Models pulled through /api/pull, listed after the built-in ones. */
    private val pulled = java.util.concurrent.CopyOnWriteArrayList<String>()

    val port: Int get() = server.address.port

    override fun close() = server.stop(0)

    companion object {
        const val EMBED_DIMS = 768
        private val CALL = Regex("""(?:^|\n)call\s+(\w+)\s*(\{.*\})?\s*$""", RegexOption.DOT_MATCHES_ALL)

        /** Starts on 127.0.0.1; port 0 picks a free one. */
        fun start(port: Int = 0): AiVendorStandIn {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val standIn = AiVendorStandIn(server)
            server.createContext("/") { ex -> try { route(ex, standIn.pulled) } finally { ex.close() } }
            server.start()
            return standIn
        }

        private fun route(ex: HttpExchange, pulled: MutableList<String>) {
            val path = ex.requestURI.path
            val body = ex.requestBody.readBytes().decodeToString()
            val req = if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body).jsonObject
            when {
                path.endsWith("/chat/completions") -> if (authorised(ex)) openAiChat(ex, req)
                // The key comes as x-api-key, or as a bearer token (as Anthropic's Java SDK 3.8.0 sends it).
                path.endsWith("/v1/messages") -> if (authorised(ex, ex.requestHeaders.getFirst("x-api-key")
                    ?: ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))) anthropicMessages(ex, req)
                path.endsWith("/models") -> if (authorised(ex)) send(ex, 200, """{"object":"list","data":[{"id":"stand-in"}]}""")
                path == "/api/tags" -> send(ex, 200, buildJsonObject {
                    // Ollama's real /api/tags gives each installed model with its size, digest and
                    // modification time; this gives only names, the two fixed ones followed by
                    // those pulled.
                    putJsonArray("models") { (listOf("nomic-embed-text:latest", "stand-in:latest") + pulled).forEach { add(buildJsonObject { put("name", it) }) } }
                }.toString())
                path == "/api/pull" -> ollamaPull(ex, req, pulled)
                path == "/api/version" -> send(ex, 200, """{"version":"0.0.0-stand-in"}""")
                path == "/api/chat" -> ollamaChat(ex, req)
                path == "/api/embed" -> send(ex, 200, buildJsonObject {
                    // Ollama's /api/embed also accepts a single string as input and embeds with
                    // the named model; this route needs an array, ignores the model and returns
                    // the hash vectors from vector.
                    putJsonArray("embeddings") { req["input"]!!.jsonArray.forEach { add(vector(it.jsonPrimitive.content)) } }
                }.toString())
                path == "/api/embeddings" -> send(ex, 200, buildJsonObject {
                    put("embedding", vector(req["prompt"]!!.jsonPrimitive.content))
                }.toString())
                else -> send(ex, 404, """{"error":{"message":"no route $path","type":"not_found"}}""")
            }
        }

        /** A bearer key is accepted when it starts with "sk-". */
        private fun authorised(ex: HttpExchange, key: String? = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")): Boolean {
            // The vendors check a key against an account; here any key starting with "sk-" passes,
            // and any other gets the invalid-key error.
            if (key != null && key.startsWith("sk-")) return true
            send(ex, 401, """{"error":{"message":"Incorrect API key provided","type":"invalid_request_error","code":"invalid_api_key"}}""")
            return false
        }

        private fun lastUserText(req: JsonObject): String {
            val user = req["messages"]?.jsonArray?.lastOrNull { it.jsonObject["role"]?.jsonPrimitive?.contentOrNull == "user" }
                ?.jsonObject?.get("content") ?: return ""
            return when (user) {
                is JsonArray -> user.mapNotNull { it.jsonObject["text"]?.jsonPrimitive?.contentOrNull }.joinToString(" ")
                else -> user.jsonPrimitive.contentOrNull.orEmpty()
            }
        }

        /** The tool call the last user message asks for, when that tool was offered. */
        private fun toolCall(req: JsonObject, text: String): Pair<String, String>? {
            val m = CALL.find(text.trim()) ?: return null
            val offered = req["tools"]?.jsonArray?.mapNotNull {
                val o = it.jsonObject
                (o["function"]?.jsonObject ?: o)["name"]?.jsonPrimitive?.contentOrNull
            }.orEmpty()
            return if (m.groupValues[1] in offered) m.groupValues[1] to m.groupValues[2].ifBlank { "{}" } else null
        }

        private fun openAiChat(ex: HttpExchange, req: JsonObject) {
            val model = req["model"]?.jsonPrimitive?.contentOrNull ?: "stand-in"
            val text = lastUserText(req)
            val call = toolCall(req, text)
            val usage = buildJsonObject { put("prompt_tokens", tokens(req.toString())); put("completion_tokens", tokens(text)) }
            if (req["stream"]?.jsonPrimitive?.contentOrNull != "true") {
                send(ex, 200, buildJsonObject {
                    put("id", "chatcmpl-stand-in"); put("object", "chat.completion"); put("model", model)
                    putJsonArray("choices") { add(buildJsonObject {
                        put("index", 0)
                        putJsonObject("message") {
                            put("role", "assistant")
                            if (call == null) put("content", text) else putJsonArray("tool_calls") { add(toolCallJson(call, call.second)) }
                        }
                        put("finish_reason", if (call == null) "stop" else "tool_calls")
                    }) }
                    put("usage", usage)
                }.toString())
                return
            }
            val events = mutableListOf<JsonElement>()
            fun delta(finish: String?, fill: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) = buildJsonObject {
                put("id", "chatcmpl-stand-in"); put("object", "chat.completion.chunk"); put("model", model)
                putJsonArray("choices") { add(buildJsonObject {
                    put("index", 0); putJsonObject("delta", fill)
                    if (finish != null) put("finish_reason", finish) else put("finish_reason", kotlinx.serialization.json.JsonNull)
                }) }
            }
            if (call == null) {
                Regex("""\S+\s*""").findAll(text).forEach { piece -> events += delta(null) { put("content", piece.value) } }
                events += delta("stop") {}
            } else {
                // The arguments arrive in two fragments, as the vendor streams them.
                val args = call.second
                events += delta(null) { putJsonArray("tool_calls") { add(toolCallJson(call, args.take(args.length / 2))) } }
                events += delta(null) { putJsonArray("tool_calls") { add(buildJsonObject {
                    put("index", 0); putJsonObject("function") { put("arguments", args.drop(args.length / 2)) }
                }) } }
                events += delta("tool_calls") {}
            }
            // OpenAI sends this closing usage chunk only when stream_options.include_usage is set;
            // this stub always sends it.
            events += buildJsonObject { put("id", "chatcmpl-stand-in"); putJsonArray("choices") {}; put("usage", usage) }
            ex.responseHeaders.add("Content-Type", "text/event-stream")
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use { out ->
                events.forEach { out.write("data: $it\n\n".toByteArray()); out.flush() }
                out.write("data: [DONE]\n\n".toByteArray())
            }
        }

        private fun toolCallJson(call: Pair<String, String>, args: String) = buildJsonObject {
            put("index", 0); put("id", "call_${call.first}"); put("type", "function")
            putJsonObject("function") { put("name", call.first); put("arguments", args) }
        }

        /**
         * Anthropic's Messages API as server-sent events: the echoed text as text deltas, or the
         * asked-for tool call as a tool_use block whose input arrives in two fragments.
         */
        private fun anthropicMessages(ex: HttpExchange, req: JsonObject) {
            // The Messages API streams only when the request sets stream to true and otherwise
            // returns one JSON message; this stub streams events whatever the request asks.
            val text = lastAnthropicUserText(req)
            val call = toolCall(req, text)
            val events = mutableListOf<Pair<String, JsonObject>>()
            fun event(type: String, fill: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) {
                events += type to buildJsonObject { put("type", type); fill() }
            }
            event("message_start") { putJsonObject("message") { put("role", "assistant"); putJsonObject("usage") { put("input_tokens", tokens(req.toString())) } } }
            if (call == null) {
                event("content_block_start") { put("index", 0); putJsonObject("content_block") { put("type", "text"); put("text", "") } }
                Regex("""\S+\s*""").findAll(text).forEach { piece ->
                    event("content_block_delta") { put("index", 0); putJsonObject("delta") { put("type", "text_delta"); put("text", piece.value) } }
                }
            } else {
                event("content_block_start") {
                    put("index", 0)
                    putJsonObject("content_block") { put("type", "tool_use"); put("id", "toolu_${call.first}"); put("name", call.first); putJsonObject("input") {} }
                }
                val args = call.second
                listOf(args.take(args.length / 2), args.drop(args.length / 2)).forEach { part ->
                    event("content_block_delta") { put("index", 0); putJsonObject("delta") { put("type", "input_json_delta"); put("partial_json", part) } }
                }
            }
            event("content_block_stop") { put("index", 0) }
            event("message_delta") {
                putJsonObject("delta") { put("stop_reason", if (call == null) "end_turn" else "tool_use") }
                putJsonObject("usage") { put("output_tokens", tokens(text)) }
            }
            event("message_stop") {}
            ex.responseHeaders.add("Content-Type", "text/event-stream")
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use { out ->
                events.forEach { (type, data) -> out.write("event: $type\ndata: $data\n\n".toByteArray()); out.flush() }
            }
        }

        /** The last user turn's text; tool_result turns are skipped. */
        private fun lastAnthropicUserText(req: JsonObject): String {
            val content = req["messages"]?.jsonArray?.map { it.jsonObject }
                ?.lastOrNull { m -> m["role"]?.jsonPrimitive?.contentOrNull == "user" && (m["content"] !is JsonArray ||
                    m["content"]!!.jsonArray.any { it.jsonObject["type"]?.jsonPrimitive?.contentOrNull == "text" }) }
                ?.get("content") ?: return ""
            return if (content is JsonArray) {
                content.mapNotNull { it.jsonObject["text"]?.jsonPrimitive?.contentOrNull }.joinToString(" ")
            } else content.jsonPrimitive.contentOrNull.orEmpty()
        }

        /** Ollama's /api/pull: a well-formed name is "pulled" into the library; any other fails. */
        private fun ollamaPull(ex: HttpExchange, req: JsonObject, pulled: MutableList<String>) {
            val name = (req["model"] ?: req["name"])?.jsonPrimitive?.contentOrNull.orEmpty()
            ex.responseHeaders.add("Content-Type", "application/x-ndjson")
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use { out ->
                out.write("{\"status\":\"pulling manifest\"}\n".toByteArray())
                // Real Ollama downloads the model and reports progress with digests and byte
                // counts; here any name matching this pattern succeeds at once with nothing
                // downloaded.
                if (!Regex("""[a-zA-Z0-9][a-zA-Z0-9._/-]*(:[a-zA-Z0-9._-]+)?""").matches(name)) {
                    out.write(buildJsonObject { put("error", "pull model manifest: file does not exist") }.toString().plus("\n").toByteArray())
                    return
                }
                val tagged = if (':' in name) name else "$name:latest"
                if (tagged !in pulled) pulled += tagged
                out.write("{\"status\":\"success\"}\n".toByteArray())
            }
        }

        /** Ollama's /api/chat: newline-delimited JSON objects, the last with done=true. */
        private fun ollamaChat(ex: HttpExchange, req: JsonObject) {
            // Real Ollama returns a single JSON object when the request sets stream to false; this
            // stub always answers with newline-delimited lines.
            val model = req["model"]?.jsonPrimitive?.contentOrNull ?: "stand-in"
            val text = lastUserText(req)
            val call = toolCall(req, text)
            val lines = mutableListOf<JsonObject>()
            fun line(done: Boolean, fill: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) = buildJsonObject {
                put("model", model); putJsonObject("message") { put("role", "assistant"); fill() }; put("done", done)
                if (done) { put("prompt_eval_count", tokens(req.toString())); put("eval_count", tokens(text)) }
            }
            if (call == null) {
                Regex("""\S+\s*""").findAll(text).forEach { piece -> lines += line(false) { put("content", piece.value) } }
                lines += line(true) { put("content", "") }
            } else {
                lines += line(true) {
                    put("content", "")
                    putJsonArray("tool_calls") { add(buildJsonObject {
                        putJsonObject("function") { put("name", call.first); put("arguments", Json.parseToJsonElement(call.second)) }
                    }) }
                }
            }
            ex.responseHeaders.add("Content-Type", "application/x-ndjson")
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use { out -> lines.forEach { out.write("$it\n".toByteArray()); out.flush() } }
        }

        /** A unit vector from SHA-256 blocks of the text: equal texts embed equally. */
        fun vector(text: String): JsonArray {
            val values = FloatArray(EMBED_DIMS)
            var block = ByteArray(0)
            for (i in 0 until EMBED_DIMS) {
                if (i % 32 == 0) block = MessageDigest.getInstance("SHA-256").digest("$text#${i / 32}".toByteArray())
                values[i] = (block[i % 32].toInt() / 128f)
            }
            val norm = kotlin.math.sqrt(values.sumOf { (it * it).toDouble() }).toFloat().takeIf { it > 0f } ?: 1f
            return buildJsonArray { values.forEach { add(JsonPrimitive(it / norm)) } }
        }

        // The vendors count tokens with the model's tokenizer; here it is characters over four,
        // rounded up, so a 10-character text counts 3.
        private fun tokens(s: String) = (s.length + 3) / 4

        private fun send(ex: HttpExchange, status: Int, body: String) {
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }
}

/** Runs the stand-in on the port given as the first argument (default 11434). */
fun main(args: Array<String>) {
    val standIn = AiVendorStandIn.start(args.firstOrNull()?.toInt() ?: 11434)
    println("AI vendor stand-in on http://127.0.0.1:${standIn.port}")
}
