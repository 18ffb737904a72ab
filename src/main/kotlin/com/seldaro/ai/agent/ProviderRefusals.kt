package com.seldaro.ai.agent

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Recognises a completion that a provider refused before any model saw the
 * request, and turns it into a failure the operator can act on.
 */
@StabilityInferred(parameters = 1)
object ProviderRefusals {

    /**
     * The `finish_reason` values that mean "this provider refused".
     * Comparison against them is case-folded.
     */
    val finishReasons: Set<String> get() = KINDS.keys

    /**
     * Returns a [ProviderRefusal] when [finishReason] is a known refusal, or
     * null when the response is ordinary model output.
     */
    fun classify(
        finishReason: String?,
        text: String,
    ): ProviderRefusal? {
        if (finishReason == null) return null
        // Keys in KINDS are lowercase, so any casing of a known refusal matches; the returned
        // refusal still keeps the provider's original spelling.
        val kind = KINDS[finishReason.lowercase()] ?: return null
        // Trimming comes before truncation, so surrounding whitespace never uses up the TEXT_MAX
        // budget.
        val reported = text.trim()
        return ProviderRefusal(
            finishReason = finishReason,
            label = kind.label,
            remedy = kind.remedy,
            providerText = truncate(reported),
        )
    }

    /**
     * Operator-facing message for a refused run: names the provider, says no
     * model ran, and carries the provider's own explanation when there is one.
     */
    fun describe(refusal: ProviderRefusal, providerId: String): String = buildString {
        append("No model answered: ")
        append(refusal.label)
        append(". ")
        append("Provider '")
        append(providerId)
        append("' ended the stream with finish_reason '")
        append(refusal.finishReason)
        append("' and no model turn ran, so this run did nothing.")
        // A blank providerText adds nothing, so the message then ends at "did nothing."
        if (refusal.providerText.isNotBlank()) {
            append(" Provider said: ")
            append(refusal.providerText)
        }
    }

    /**
     * Recover a refusal finish_reason carried inside an error message of the
     * form `... finish_reason '<token>' ...`.
     *
     * Returns the token verbatim (original case) when it is a known refusal,
     * or null otherwise.
     */
    fun finishReasonIn(message: String): String? =
        message.indexOf(FINISH_REASON_PREFIX).takeIf { it >= 0 }?.let { i ->
            val start = i + FINISH_REASON_PREFIX.length
            // The token runs to the next apostrophe. A missing prefix or an unterminated quote
            // yields null, and only the first occurrence of the prefix is inspected.
            val end = message.indexOf('\'', start)
            if (end < 0) null
            else message.substring(start, end).takeIf { KINDS.containsKey(it.lowercase()) }
        }

    fun remedyFor(finishReason: String): String? = KINDS[finishReason.lowercase()]?.remedy

    fun labelFor(finishReason: String): String? = KINDS[finishReason.lowercase()]?.label

    private data class Kind(val label: String, val remedy: String)

    /**
     * Keys must stay lowercase, because every lookup lowercases its input first.
     */
    private val KINDS: Map<String, Kind> = mapOf(
        "error" to Kind(
            label = "no model could be served",
            remedy = "Check the id against `seldaro model list`, install it, or name a provider that serves it with --provider <id>.",
        ),
        "auth_error" to Kind(
            label = "the provider rejected the credentials it has",
            remedy = "Fix the provider's API key, then re-run.",
        ),
        "policy_blocked" to Kind(
            label = "policy refused the request before it left the machine",
            remedy = "Ask an org admin, or name a permitted provider with --provider <id>.",
        ),
        "backend_unavailable" to Kind(
            label = "the provider was unreachable",
            remedy = "Re-run when the provider is reachable; `seldaro status` reports what this machine can see.",
        ),
        "subscription_limit" to Kind(
            label = "the subscription limit was reached",
            remedy = "Name a BYO-key provider with --provider <id>, or raise the plan limit.",
        ),
    )

    /** Cap on the provider-supplied explanation echoed back to the operator. */
    const val TEXT_MAX = 400

    // Never cut between the halves of a surrogate pair.
    private fun truncate(text: String): String =
        if (text.length <= TEXT_MAX) text
        else text.substring(
            0,
            if (text[TEXT_MAX - 1].isHighSurrogate()) TEXT_MAX - 1 else TEXT_MAX,
        )

    /**
     * Matches the wording describe writes, so finishReasonIn can recover the finish_reason from a
     * describe message.
     */
    private const val FINISH_REASON_PREFIX = "finish_reason '"
}
