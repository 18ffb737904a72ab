package com.seldaro.ai.training.inference

import com.seldaro.ai.ai.SseEvent
import com.seldaro.ai.engine.inference.ModelLoadException

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Handles one SSE event: returns `false` to stop the stream (on `[DONE]` or
 * when [onChunk] asks to stop, marking [ended]), `true` to keep reading.
 * Blank events and payloads that are not JSON objects are skipped. An
 * `error` object in the payload is rejected; unexpected failures from
 * [onChunk] are wrapped in [SidecarLlamaEngine.DownstreamFailure].
 */
internal class StreamEventHandler(
    private val ended: Ref.BooleanRef,
    private val engine: SidecarLlamaEngine,
    private val onChunk: suspend (JsonObject) -> Boolean,
) : suspend (SseEvent) -> Boolean {
    override suspend fun invoke(event: SseEvent): Boolean {
        val data = event.data.trim()
        if (data.isEmpty()) return true
        if (data == "[DONE]") {
            ended.element = true
            return false
        }
        // Malformed JSON or a non-object payload is skipped rather than failing the stream.
        val chunk = engine.runCatching { Json.parseToJsonElement(data) as? JsonObject }.getOrNull()
            ?: return true
        val error = chunk["error"] as? JsonObject
        if (error != null) {
            // The error arrives inside a successful response, so it is reported as 500 with the
            // raw chunk.
            throw SidecarLlamaEngine.RequestRejected(500, chunk.toString())
        }
        val more = try {
            onChunk(chunk)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ModelLoadException) {
            throw e
        } catch (e: SidecarLlamaEngine.RequestRejected) {
            throw e
        } catch (e: Throwable) {
            throw SidecarLlamaEngine.DownstreamFailure(e)
        }
        // ended stays false if the stream closes without [DONE] or a stop chunk.
        if (!more) ended.element = true
        return more
    }
}
