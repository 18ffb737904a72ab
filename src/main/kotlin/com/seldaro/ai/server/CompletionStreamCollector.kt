/*
 * Streams each engine token as one server-sent event shaped as a text completion chunk. It also
 * appends the token text to a shared buffer, so the caller has the whole output afterwards.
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

private class CompletionStreamCollector(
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
            put("object", "text_completion")
            put("model", model)
            put("created", System.currentTimeMillis() / 1000)
            putJsonArray("choices") {
                addJsonObject {
                    // Unlike the chat chunk, the text sits directly in the choice, not inside a
                    // delta object.
                    put("text", value.text)
                    put("index", 0)
                }
            }
        }
        val chunkStr = server.json.encodeToString(JsonObject.serializer(), chunk)
        writer.write("data: $chunkStr\n\n")
        // Flushing per token pushes each event to the client as soon as it is written.
        writer.flush()
    }
}
