/*
 * Sends a whole conversation to another device as one flattened prompt over the mesh control
 * channel, then waits for a single matching reply and emits it as one text chunk. Replies are
 * matched by a random request id. A reply listener is started inside the same coroutineScope
 * before the request is sent. Nothing streams: a timeout, an error field in the reply, or private
 * mode each end the flow with a ProviderError.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.auth.SubscriptionRepository
import com.seldaro.ai.mesh.WebSocketMeshControlChannel
import com.seldaro.mesh.transport.MeshControlChannel
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlin.uuid.Uuid

/**
 * Chat over the AI Mesh: the conversation goes out on the mesh control channel as an
 * `inference.request` (`{requestId, model, prompt, tier}`) and a serving device's
 * `inference.result` (`{requestId, text}` or `{requestId, error}`) comes back as the reply — the
 * frames `DesktopMeshServingControl` answers. The plan tier travels with the request, as the
 * serving side announces its own. A conversation in private mode ([privateModeSource]) never
 * leaves this device.
 */
class MeshProvider(
    private val meshControl: MeshControlChannel,
    private val subscriptionRepository: SubscriptionRepository,
    private val privateModeSource: () -> Boolean,
    private val resultTimeoutMs: Long = RESULT_TIMEOUT_MS,
) : AIProvider {
    override val name: String = "AI Mesh"
    override val identifier: String = "mesh"
    override val requiresApiKey: Boolean = false

    /** Only a channel that delivers inbound frames can carry a reply back. */
    override suspend fun isAvailable(): Boolean = !privateModeSource() && meshControl is WebSocketMeshControlChannel

    /** The mesh names no models of its own; the request carries the model the caller picked. */
    override suspend fun listModels(): List<AIModel> = emptyList()

    /**
     * There is nothing to check, since requiresApiKey is false.
     */
    override suspend fun validateApiKey(apiKey: String): ValidationResult = ValidationResult.Success

    override fun chat(model: String, messages: List<ChatMessage>, tools: List<ToolDefinition>): Flow<ChatChunk> = flow {
        // Private mode is checked again here because it may have been turned on after isAvailable
        // was asked.
        if (privateModeSource()) throw ProviderError.NotAvailable
        // Only the WebSocket channel exposes the frames flow needed to hear a reply.
        val channel = meshControl as? WebSocketMeshControlChannel ?: throw ProviderError.NotAvailable
        channel.connect()
        // A fresh random id for each request lets the listener ignore results meant for other
        // requests.
        val requestId = Uuid.random().toString()
        // Each message becomes its role, ": " and its text, and messages are separated by blank
        // lines. A system message and a user message therefore yield two role-prefixed paragraphs.
        val prompt = messages.joinToString("\n\n") { m ->
            val text = when (m) {
                is ChatMessage.System -> m.content
                is ChatMessage.User -> m.content
                is ChatMessage.Assistant -> m.content
                is ChatMessage.Tool -> m.content
            }
            "${m.role}: $text"
        }
        val result = coroutineScope {
            // Listening starts before the request goes out, so a quick answer is not missed.
            val reply = async(start = CoroutineStart.UNDISPATCHED) {
                // Resolves to null after resultTimeoutMs (120 000 ms by default). The elvis after
                // the scope turns that null into a NetworkError.
                withTimeoutOrNull(resultTimeoutMs) {
                    // Frames with another event, another id or an unparseable payload fail the
                    // test and are skipped, because payload and field return null instead of
                    // throwing.
                    channel.frames.first { it.event == RESULT_EVENT && field(payload(it.payloadJson), "requestId") == requestId }
                }
            }
            meshControl.send(
                REQUEST_EVENT,
                buildJsonObject {
                    put("requestId", JsonPrimitive(requestId))
                    put("model", JsonPrimitive(model))
                    put("prompt", JsonPrimitive(prompt))
                    // The tier's enum name is read from the current subscription value at send
                    // time.
                    put("tier", JsonPrimitive(subscriptionRepository.subscription.value.tier.name))
                }.toString(),
            )
            reply.await()
        } ?: throw ProviderError.NetworkError("No device on the AI Mesh answered")
        val body = payload(result.payloadJson)
        // An error field takes precedence over text. A reply with neither field yields a single
        // empty text chunk.
        field(body, "error")?.let { throw ProviderError.NetworkError("AI Mesh: $it") }
        emit(ChatChunk(text = field(body, "text").orEmpty()))
    }

    /**
     * Null for invalid JSON or for a top level that is not an object.
     */
    private fun payload(json: String): JsonObject? = runCatching { Json.parseToJsonElement(json) as? JsonObject }.getOrNull()

    /**
     * Null when the object or key is missing or the value is not a primitive, for example a nested
     * object under "text".
     */
    private fun field(obj: JsonObject?, name: String): String? =
        runCatching { obj?.get(name)?.jsonPrimitive?.contentOrNull }.getOrNull()

    private companion object {
        const val REQUEST_EVENT = "inference.request"
        const val RESULT_EVENT = "inference.result"
        const val RESULT_TIMEOUT_MS = 120_000L
    }
}
