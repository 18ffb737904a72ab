package com.seldaro.ai.platform

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

// Coroutine context element carrying the set of lock keys held by the current
// execution chain; child coroutines inherit it through the context.
internal class HeldLocks(val keys: Set<String>) :
    AbstractCoroutineContextElement(Key) {
    /**
     * The companion doubles as the context key, so context[HeldLocks] yields this element or null.
     */
    companion object Key : CoroutineContext.Key<HeldLocks>
}
