package com.seldaro.ai.training.inference

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Marks that at least one token was emitted, then forwards the token string
 * to the downstream [FlowCollector].
 */
internal class FirstChatEmitter(
    private val emitted: Ref.BooleanRef,
    private val collector: FlowCollector<String>,
) : suspend (String) -> Unit {
    override suspend fun invoke(text: String) {
        // The flag is set before emitting, so it stays true even if the downstream emit throws.
        emitted.element = true
        collector.emit(text)
    }
}
