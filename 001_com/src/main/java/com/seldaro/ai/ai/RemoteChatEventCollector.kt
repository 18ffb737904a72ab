/*
 * Turns remote chat events into chat chunks: each delta is added to the shared text and re-emitted
 * as a non-final chunk. The opened event only logs, and the completed event only records the
 * finish reason. That stored reason is left in the shared reference, so whoever builds the final
 * chunk must read it after collection ends.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.training.TrainingTarget
import com.seldaro.ai.training.remote.RemoteChatEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

private class RemoteChatEventCollector(
    private val target: TrainingTarget,
    private val ref: RemoteModelRef,
    private val fullText: StringBuilder,
    private val flow: FlowCollector<ChatChunk>,
    private val finish: Ref.ObjectRef<String?>
) : FlowCollector<RemoteChatEvent> {
    override suspend fun emit(event: RemoteChatEvent) {
        when (event) {
            // Logs which backend serves the model.
            is RemoteChatEvent.Opened ->
                Logger.d(TAG, "${target.name} serves ${ref.modelId} on ${event.backend ?: "an unnamed backend"}")
            is RemoteChatEvent.Delta -> {
                fullText.append(event.text)
                flow.emit(ChatChunk(event.text, null, false, null))
            }
            // Keeps the backend's finish reason for the final chunk.
            is RemoteChatEvent.Completed -> finish.element = event.finishReason
        }
    }

    /**
     * Log tag for the opened-backend message.
     */
    private companion object {
        const val TAG = "SeldaroLocalLlmProvider"
    }
}
