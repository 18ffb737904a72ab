/*
 * Builds the Authorization header for HuggingFace downloads, attaching the trimmed token only when
 * the URL's host belongs to the Hub.
 */
package com.seldaro.ai.engine

import java.net.URI

/** The HuggingFace credential for a request: a bearer token, sent only to the Hub's own hosts. */
object HuggingFaceAuth {
    private val HUB_HOSTS = setOf("huggingface.co", "hf.co")

    fun headersFor(url: String, token: String?): Map<String, String> {
        if (token.isNullOrBlank()) return emptyMap()
        val host = runCatching { URI(url).host?.lowercase() }.getOrNull() ?: return emptyMap()
        // The dot in the suffix test matches cdn.hf.co but not evilhf.co.
        val isHub = HUB_HOSTS.any { host == it || host.endsWith(".$it") }
        return if (isHub) mapOf("Authorization" to "Bearer ${token.trim()}") else emptyMap()
    }
}
