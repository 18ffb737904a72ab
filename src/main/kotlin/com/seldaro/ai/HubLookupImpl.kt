package com.seldaro.ai

import com.seldaro.ai.engine.HuggingFaceAuth
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.viewmodel.HubLookup
import com.seldaro.ai.viewmodel.HubModelInfo
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText

/**
 * Production [HubLookup]: fetch the model info from the Hub, authenticated
 * when a token is saved. Three failure shapes, three messages:
 *
 * - 2xx  → the parsed [HubModelInfo.parse] result.
 * - 404  → the repo does not exist at the asked revision.
 * - 401/403 → private or gated, and the message names the token.
 * - anything else → the HTTP status is reported.
 */
internal class HubLookupImpl(
    private val credentials: CredentialStorage?,
    private val http: HttpClient,
) : HubLookup {

    override suspend fun lookup(repo: String, revision: String?): HubModelInfo {
        val url = HubModelInfo.url(repo, revision)
        // With no credential storage or no saved token, this is null.
        val token = credentials?.get("huggingface_token")
        val response = http.get(url) {
            for ((name, value) in HuggingFaceAuth.headersFor(url, token)) {
                header(name, value)
            }
        }
        // 404, 401 and 403 are checked before the 2xx test so each gets its own message. error()
        // throws, so none of them reaches parsing.
        when (response.status.value) {
            // A null revision is named "main" in the message.
            404 -> error("No repo $repo at revision ${revision ?: "main"} on the Hub.")
            401, 403 -> error(
                "The Hub refused $repo: it is private or gated. Add a Hugging Face token " +
                    "below, then resolve again.",
            )
        }
        // Any other non-2xx status, including 3xx, also throws.
        if (response.status.value !in 200..299) {
            error("The Hub answered HTTP ${response.status.value} for $repo.")
        }
        return HubModelInfo.parse(repo, response.bodyAsText())
            ?: error("The Hub's answer for $repo is not model info.")
    }
}
