package com.seldaro.ai.server

import com.seldaro.ai.agent.McpClientCredentialStore
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.uri
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** `Sunset` date for the legacy endpoint. */
internal const val MCP_TOKEN_SUNSET_DATE: String = "Sat, 01 Aug 2026 00:00:00 GMT"

/** Canonical successor path. */
internal const val MCP_CREDENTIAL_PATH: String = "/v1/mcp/credential"

/** Port of the MCP listener reported to clients. */
private const val MCP_PORT = 19281

/**
 * Stamp `Deprecation` / `Sunset` / `Link: <successorPath>; rel="successor-version"` on this call.
 */
internal fun ApplicationCall.markDeprecated(
    successorPath: String = MCP_CREDENTIAL_PATH,
    sunset: String = MCP_TOKEN_SUNSET_DATE,
) {
    response.header("Deprecation", "true")
    response.header("Sunset", sunset)
    response.header("Link", "<$successorPath>; rel=\"successor-version\"")
}

/**
 * MCP credential endpoint.
 *
 * `GET /v1/mcp/credential?client_id=<id>` — returns a stored credential for `client_id`. If
 * none exists, issues a fresh one and returns it.
 *
 * Response shape:
 * ```json
 * {
 *   "id": "...",
 *   "client_id": "vscode",
 *   "token_id": "...",
 *   "token": "...",
 *   "expires_at": 1717000000000,
 *   "port": 19281,
 *   "url": "http://localhost:19281/",
 *   "legacy_token_present": false
 * }
 * ```
 *
 * `legacy_token_present` tells the client whether a legacy credential is still in the store.
 */
internal fun Route.installMcpCredentialRoute(
    store: McpClientCredentialStore,
    newRequestId: () -> String,
    /** Default client_id when the caller doesn't pass a valid one. */
    defaultClientId: String = "vscode",
) {
    get(MCP_CREDENTIAL_PATH) {
        val reqId = newRequestId()
        // Fold any legacy token into the store before looking up credentials.
        store.migrateLegacyToken()

        val requested = call.request.queryParameters["client_id"]?.trim()
        val clientId = requested?.takeIf { it.isNotBlank() && it.length <= MAX_CLIENT_ID_LEN && it.all(::isClientIdChar) }
            ?: defaultClientId

        val existing = store.list().firstOrNull { !it.legacy && it.clientId == clientId }
        val credential = existing ?: store.issue(clientId)
        call.respond(buildJsonObject {
            put("id", reqId)
            put("client_id", credential.clientId)
            put("token_id", credential.tokenId)
            put("token", credential.secret)
            put("expires_at", credential.expiresAtMs)
            put("port", MCP_PORT)
            put("url", "http://localhost:$MCP_PORT/")
            put("legacy_token_present", store.list().any { it.legacy })
        })
    }
}

/** Server-side bound on `client_id` length. */
private const val MAX_CLIENT_ID_LEN = 48

/** Characters allowed in a `client_id`. */
private fun isClientIdChar(ch: Char): Boolean =
    ch.isLetterOrDigit() || ch == '-' || ch == '_' || ch == '.'

/**
 * Legacy token response — emits the deprecation headers and either the full legacy shape
 * (when a token is set) or an HTTP 503 (when nothing is set up yet).
 */
internal suspend fun ApplicationCall.respondLegacyMcpToken(
    requestId: String,
    token: String?,
) {
    markDeprecated()
    if (token.isNullOrBlank()) {
        response.status(HttpStatusCode.ServiceUnavailable)
        respond(buildJsonObject {
            put("id", requestId)
            put("error", "MCP bearer token not yet generated")
            put("path", request.uri)
        })
        return
    }
    respond(buildJsonObject {
        put("id", requestId)
        put("token", token)
        put("port", MCP_PORT)
        put("url", "http://localhost:$MCP_PORT/")
        put("deprecated", true)
        put("sunset", MCP_TOKEN_SUNSET_DATE)
        put("successor", MCP_CREDENTIAL_PATH)
    })
}

/**
 * Settings-banner trigger. Returns `null` when no banner is needed, otherwise the banner's
 * message.
 */
fun McpClientCredentialStore.legacyBannerMessage(): String? {
    val banner = legacyBanner()
    return banner?.message
}
