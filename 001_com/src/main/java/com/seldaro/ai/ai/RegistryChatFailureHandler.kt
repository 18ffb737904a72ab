/*
 * Stores the failure cause in the shared reference without emitting or rethrowing, as a flow catch
 * block.
 */
package com.seldaro.ai.ai

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

private class RegistryChatFailureHandler(
    private val failure: Ref.ObjectRef<Throwable>
) : suspend (FlowCollector<String>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<String>, cause: Throwable) {
        failure.element = cause
    }
}
