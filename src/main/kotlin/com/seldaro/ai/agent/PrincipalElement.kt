package com.seldaro.ai.agent

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Coroutine context element that carries a [Principal] through
 * the call graph.
 */
class PrincipalElement(val principal: Principal) : AbstractCoroutineContextElement(Key) {

    /**
     * Because there is one shared key, a nested withPrincipal replaces the outer element rather
     * than adding a second one.
     */
    companion object Key : CoroutineContext.Key<PrincipalElement>

    override fun toString(): String =
        "PrincipalElement(appId=${principal.appId.ifBlank { "<none>" }}, " +
            "surface=${principal.surface}, tokenId=${principal.tokenId ?: "<none>"})"
}
