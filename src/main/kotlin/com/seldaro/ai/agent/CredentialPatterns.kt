package com.seldaro.ai.agent

/**
 * Known secret token *shapes* (value prefixes of well-known credential formats). This catches a secret that has
 * simply been **typed** into a payload — it never inspects the host platform, and it stays agnostic to any
 * specific credential the user holds.
 *
 * [firstMatch] uses token-boundary matching: a prefix only counts when the character before it is not a word
 * character, so a prefix buried inside a longer identifier (e.g. "task_abc123" vs "sk_") never false-denies.
 *
 * Prefix-based only: secrets that carry none of the listed prefixes are not caught here — the
 * [EgressVerdict.Prompt] path for fingerprint matches (`ReadContentFingerprints`) is the second layer for those.
 */
internal object CredentialPatterns {
    /** Matching is case-sensitive. */
    val PREFIXES: List<String> =
        listOf(
            "sk_", // secret keys with an sk_ prefix
            "ghp_", // GitHub personal access tokens
            "AKIA", // AWS access key IDs
            "AIza", // Google API keys
            "Bearer ", // literal credential fragment carried in a header value
            "-----BEGIN", // PEM material (private keys that ride a payload)
            "fai_",
        )

    /** The first known credential prefix that matches on a token boundary, else null. */
    fun firstMatch(payload: String): String? = PREFIXES.firstOrNull { atTokenBoundary(payload, it) }

    private fun atTokenBoundary(
        payload: String,
        prefix: String,
    ): Boolean {
        var from = 0
        while (true) {
            val at = payload.indexOf(prefix, from)
            if (at < 0) return false
            // token-initial position (start of payload, or the preceding character is not a word char)
            if (at == 0 || !isWordChar(payload[at - 1])) return true
            // Resume one past this hit so a later occurrence can still qualify: in "task_sk_a
            // sk_b" the first "sk_" follows '_' and is skipped, the second follows a space and
            // matches.
            from = at + 1
        }
    }

    /**
     * '-' counts as a word character, so "api-sk_1" is not a match; an empty payload never
     * matches.
     */
    private fun isWordChar(ch: Char): Boolean = ch.isLetterOrDigit() || ch == '_' || ch == '-'
}
