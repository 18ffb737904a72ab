// Stand-in for a user-run ComfyUI server (the image generator the app drives over HTTP), which is not
// installed here. It speaks the part of ComfyUI's HTTP protocol the app calls: `GET /system_stats`,
// `POST /prompt` (queues the workflow, answers its `prompt_id`), `GET /history/<id>` (the finished
// entry with one saved image) and `GET /view?filename=` (the PNG). It runs no model: the image is a
// 64x64 PNG of one solid colour taken from the SHA-256 of the prompt text. Point the app at it with
// the `comfyui_base_url` setting (`http://127.0.0.1:<port>`).
package com.seldaro.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ComfyUiStandIn(port: Int = 0) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    /** Saved image file name → PNG bytes. */
    private val images = ConcurrentHashMap<String, ByteArray>()
    /** Prompt id → saved image file name. */
    private val finished = ConcurrentHashMap<String, String>()
    val port: Int get() = server.address.port

    init {
        // Fixed reply: ComfyUI reports the host's real system details and its compute devices
        // here.
        server.createContext("/system_stats") { ex -> reply(ex, 200, """{"system":{"os":"standin"},"devices":[]}""") }
        server.createContext("/prompt") { ex ->
            val workflow = runCatching {
                Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject["prompt"]?.jsonObject
            }.getOrNull()
            if (ex.requestMethod != "POST" || workflow == null) return@createContext reply(ex, 400, """{"error":"bad prompt"}""")
            val promptId = UUID.randomUUID().toString()
            val file = "seldaro_${promptId.take(8)}.png"
            images[file] = solidPng(positiveText(workflow))
            finished[promptId] = file
            // The image is ready at once and the queue number is always 0; ComfyUI queues the
            // prompt, numbers it and lists it in history only once the run ends.
            reply(ex, 200, """{"prompt_id":"$promptId","number":0,"node_errors":{}}""")
        }
        server.createContext("/history/") { ex ->
            val id = URLDecoder.decode(ex.requestURI.rawPath.removePrefix("/history/"), Charsets.UTF_8)
            val file = finished[id] ?: return@createContext reply(ex, 200, "{}")
            reply(
                ex, 200,
                """{"$id":{"status":{"status_str":"success","completed":true},""" +
                    """"outputs":{"9":{"images":[{"filename":"$file","subfolder":"","type":"output"}]}}}}""",
            )
        }
        server.createContext("/view") { ex ->
            val name = ex.requestURI.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("filename=") }
                ?.substringAfter("filename=")?.let { URLDecoder.decode(it, Charsets.UTF_8) }
            val bytes = name?.let { images[it] } ?: return@createContext reply(ex, 404, "")
            ex.responseHeaders.add("Content-Type", "image/png")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }

    fun start(): ComfyUiStandIn = apply { server.start() }
    fun stop() = server.stop(0)

    /** The text of the node that the KSampler takes as its positive input. */
    private fun positiveText(workflow: JsonObject): String {
        val sampler = workflow.values.filterIsInstance<JsonObject>()
            .firstOrNull { it["class_type"]?.jsonPrimitive?.contentOrNull == "KSampler" }
        val ref = (sampler?.get("inputs")?.jsonObject?.get("positive") as? JsonArray)?.firstOrNull()?.jsonPrimitive?.content
        val node = ref?.let { workflow[it] as? JsonObject }
        return node?.get("inputs")?.jsonObject?.get("text")?.jsonPrimitive?.contentOrNull.orEmpty()
    }

    private fun reply(ex: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** The colour the stand-in paints for [prompt]: the first three bytes of its SHA-256. */
        fun colourFor(prompt: String): Int {
            val d = MessageDigest.getInstance("SHA-256").digest(prompt.toByteArray())
            return ((d[0].toInt() and 0xff) shl 16) or ((d[1].toInt() and 0xff) shl 8) or (d[2].toInt() and 0xff)
        }

        fun solidPng(prompt: String): ByteArray {
            val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
            val rgb = colourFor(prompt)
            for (y in 0 until 64) for (x in 0 until 64) image.setRGB(x, y, rgb)
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val host = ComfyUiStandIn(args.firstOrNull()?.toIntOrNull() ?: 8188).start()
            println("ComfyUI stand-in on http://127.0.0.1:${host.port}")
        }
    }
}
