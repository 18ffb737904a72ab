package com.seldaro.ai.agent

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** Ambient coroutine context element holding what the verify layer concluded
 *  for the most recent tool call. */
class VerifyCollector : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<VerifyCollector>
    var toolName: String? = null
        private set
    var summary: String? = null
        private set

    /**
     * Both fields are set together and only here, so only the most recently recorded call is kept.
     */
    internal fun record(toolName: String, summary: String) {
        this.toolName = toolName
        this.summary = summary
    }
}
