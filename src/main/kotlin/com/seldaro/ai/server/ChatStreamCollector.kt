/*
 * Turns each engine token into one server-sent event shaped as a chat completion chunk. It also
 * appends the token text to a shared buffer, so the caller holds the full reply once the flow
 * ends.
 */
package com.seldaro.ai.server

import com.seldaro.ai.engine.EngineToken

import java.io.Writer

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Collects tokens for streaming SSE responses.
 */
internal class ChatStreamCollector(
    private val streamed: StringBuilder,
    private val writer: Writer,
    private val server: LocalApiServer,
    private val reqId: String,
    private val model: String
) : FlowCollector<EngineToken> {
    override suspend fun emit(value: EngineToken) {
        streamed.append(value.text)
        val chunk = buildJsonObject {
            put("id", reqId)
            put("object", "chat.completion.chunk")
            put("model", model)
            // This is seconds since the epoch, taken per chunk, so chunks of one reply can carry
            // different values.
            put("created", System.currentTimeMillis() / 1000)
            putJsonArray("choices") {
                addJsonObject {
                    put("index", 0)
                    putJsonObject("delta") {
                        put("content", value.text)
                    }
                }
            }
        }
        val chunkStr = server.json.encodeToString(JsonObject.serializer(), chunk)
        // Each event is the data prefix, the JSON and a blank line. Flushing sends it at once
        // rather than when the writer's buffer fills.
        writer.write("data: $chunkStr\n\n")
        writer.flush()
    }
}
