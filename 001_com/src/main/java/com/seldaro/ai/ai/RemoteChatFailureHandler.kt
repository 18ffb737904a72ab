/*
 * Captures the cause of a failed remote chat event stream in the shared reference, emitting
 * nothing and not rethrowing.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.training.remote.RemoteChatEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

private class RemoteChatFailureHandler(
    private val failure: Ref.ObjectRef<Throwable>
) : suspend (FlowCollector<RemoteChatEvent>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<RemoteChatEvent>, cause: Throwable) {
        failure.element = cause
    }
}
