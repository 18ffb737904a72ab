package com.seldaro.ai.server

import com.seldaro.ai.platform.Logger
import java.io.Writer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult

/**
 * Relays the token [channel] to the socket as SSE. [first] is the already-received first token.
 * The stream ends with the literal `[DONE]`.
 *
 * If generation fails — immediately or mid-stream after tokens went out — the failure is mapped
 * to an error chunk and sent in-band. A write error while sending that chunk goes to the log
 * instead of escaping.
 */
internal suspend fun Writer.streamPiecesWrite(
    first: ChannelResult<String>,
    channel: Channel<String>,
    streamed: StringBuilder,
    routing: RegistryOpenAiRouting,
    reqId: String,
    model: String,
    shape: RegistryOpenAiRouting.ResponseShape,
) {
    try {
        // A failed first result yields null and writes nothing here.
        first.getOrNull()?.let { piece ->
            streamed.append(piece)
            write("data: ${routing.chunk(reqId, model, piece, shape)}\n\n")
            flush()
        }
        // A channel closed with a failure throws it from this loop into the generation catch. A
        // normal close falls through to [DONE].
        for (piece in channel) {
            streamed.append(piece)
            write("data: ${routing.chunk(reqId, model, piece, shape)}\n\n")
            flush()
        }
        write("data: [DONE]\n\n")
        flush()
    } catch (consumerGone: CancellationException) {
        throw consumerGone
    } catch (generation: Exception) {
        val (code, message) = routing.generationFailure(generation)
        try {
            write("data: ${routing.errorChunk(reqId, code, message)}\n\n")
            flush()
        } catch (consumerGone: CancellationException) {
            throw consumerGone
        } catch (write: Exception) {
            Logger.d("RegistryOpenAiRouting", "stream of $reqId ended before its error could be written ($code): ${write.firstLine()}")
        }
    }
}
