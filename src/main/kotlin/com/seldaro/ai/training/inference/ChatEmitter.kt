package com.seldaro.ai.training.inference

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each token string to the downstream [FlowCollector].
 */
internal class ChatEmitter(
    private val collector: FlowCollector<String>,
) : suspend (String) -> Unit {
    /**
     * Forwards every string unchanged, including empty ones; there is no filtering here.
     */
    override suspend fun invoke(text: String) {
        collector.emit(text)
    }
}
