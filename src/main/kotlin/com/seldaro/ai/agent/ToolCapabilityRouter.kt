package com.seldaro.ai.agent

/**
 * Reroutes a request to a tool-capable model when its current model isn't.
 *
 * It is soft by design — an unknown capability ([requestedCapable] == null) is
 * never treated as a failure.
 */
object ToolCapabilityRouter {

    /** One currently-runnable model and what's known about its tool support. */
    data class Candidate(
        val id: String,
        val provider: String,
        val toolCapable: Boolean,
    )

    /**
     * Sealed, so a `when` over decisions must handle all three outcomes.
     */
    sealed interface Decision {
        /** Keep [model]: it's capable, or capability couldn't be determined. */
        data class Keep(val model: String) : Decision

        /** [from] isn't tool-capable; run the turn on [to] instead. */
        data class Reroute(val from: String, val to: String) : Decision

        /**
         * [model] isn't tool-capable and nothing runnable is either — keep it.
         */
        data class NoCapableAlternative(val model: String) : Decision
    }

    /**
     * Decide where the turn should run.
     *
     * @param requested the model the caller asked for.
     * @param requestedCapable `true`/`false` when known, `null` when not.
     * @param available models runnable right now, in the caller's priority order.
     */
    fun route(
        requested: String,
        requestedCapable: Boolean?,
        available: List<Candidate>,
    ): Decision {
        // Soft policy: only a *known* "not capable" reroutes. Unknown stays put.
        if (requestedCapable != false) return Decision.Keep(requested)

        // Null when the requested model isn't in the list. Provider is non-null, so no candidate
        // can then match on provider and the pick falls back to priority order.
        val requestedProvider = available.firstOrNull { it.id == requested }?.provider
        // Keeps the caller's priority order and never offers the requested model back to itself.
        val alternatives = available.filter { it.toolCapable && it.id != requested }
        if (alternatives.isEmpty()) return Decision.NoCapableAlternative(requested)

        // Prefer staying on the same provider, then fall back to priority order.
        val sameProvider = alternatives.firstOrNull { it.provider == requestedProvider }
        // Example: requested a (p1, not capable), available [b (p2, capable), c (p1, capable)]
        // gives c, not b.
        val pick = sameProvider ?: alternatives.first()
        return Decision.Reroute(from = requested, to = pick.id)
    }
}
