package com.seldaro.ai.runtime

import java.net.URL

/**
 * Scheme policy: https-only, with an explicit opt-in so tests can target a loopback
 * server. Plain http is allowed ONLY for loopback hosts and only when the test policy is enabled.
 */
enum class SchemePolicy {
    HTTPS_ONLY,
    HTTPS_OR_LOOPBACK_HTTP_FOR_TESTS;

    /** @return null when allowed, else a human-readable refusal reason. */
    fun refusal(url: URL): String? {
        val scheme = url.protocol.lowercase()
        if (scheme == "https") return null
        // Plain http passes only under the test policy and only for hosts listed in
        // LOOPBACK_HOSTS.
        if (this == HTTPS_OR_LOOPBACK_HTTP_FOR_TESTS && scheme == "http" &&
            url.host.lowercase() in LOOPBACK_HOSTS
        ) {
            return null
        }
        return "only https URLs are allowed (got $scheme://${url.host})"
    }

    private companion object {
        val LOOPBACK_HOSTS = setOf("127.0.0.1", "localhost", "[::1]", "::1")
    }
}
