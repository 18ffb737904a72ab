package com.seldaro.ai.training.inference

import com.seldaro.ai.llama.LlamaToken
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * Per-chunk handler for generate: emits any non-empty `content` as a token.
 * Returns `false` once the chunk carries `stop: true`, after recording the
 * finish reason derived from `stop_type`; otherwise `true` to keep reading.
 */
internal class GenerateEndedCheck(
    private val collector: FlowCollector<LlamaToken>,
    private val finish: Ref.ObjectRef<String?>,
) : suspend (JsonObject) -> Boolean {
    override suspend fun invoke(chunk: JsonObject): Boolean {
        // Missing, null or non-primitive content becomes an empty string and is not emitted.
        val content = (chunk["content"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        // Emitted before the stop check, so text in the final chunk still reaches the collector.
        if (content.isNotEmpty()) collector.emit(LlamaToken(content, false))
        // A missing or non-boolean stop field keeps the stream reading.
        val stopped = (chunk["stop"] as? JsonPrimitive)?.booleanOrNull == true
        if (stopped) {
            // stop_type may be absent; finishReason then receives null.
            finish.element = SidecarLlamaEngine.finishReason(
                (chunk["stop_type"] as? JsonPrimitive)?.contentOrNull,
            )
            return false
        }
        return true
    }
}
