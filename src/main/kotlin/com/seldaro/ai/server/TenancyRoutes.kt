package com.seldaro.ai.server

import com.seldaro.ai.agent.McpClientCredentialStore
import com.seldaro.ai.platform.LoopbackPeerGuard
import com.seldaro.ai.platform.requireSamePeerUser

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.uri
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Tenancy-related Ktor route handlers.
const val MCP_CREDENTIAL_PATH = "/v1/mcp/credential"

/**
 * Accept only a bounded client_id made of letters, digits, '-', '_' and '.'.
 */
private const val MAX_CLIENT_ID_LEN = 48
/**
 * isLetterOrDigit also accepts non-ASCII Unicode letters and digits.
 */
private fun isClientIdChar(ch: Char): Boolean =
    ch.isLetterOrDigit() || ch == '-' || ch == '_' || ch == '.'

/**
 * Sunset date advertised for the deprecated single-token responder. It is sent
 * in the `Sunset` header next to `Deprecation` and a successor `Link`.
 */
const val MCP_TOKEN_SUNSET_DATE = "Sat, 01 Aug 2026 00:00:00 GMT"

fun ApplicationCall.markDeprecated(
    successorPath: String = MCP_CREDENTIAL_PATH,
    sunset: String = MCP_TOKEN_SUNSET_DATE
) {
    response.header("Deprecation", "true")
    response.header("Sunset", sunset)
    response.header("Link", "<$successorPath>; rel=\"successor-version\"")
}

/**
 * Issue and serve credentials scoped by a supplied `client_id`. Idempotent
 * for a single client: if a non-legacy credential already exists for the
 * named client we return it as-is.
 *
 * The listener port is supplied through [mcpPort].
 */
fun Route.installMcpCredentialRoute(
    store: McpClientCredentialStore,
    newRequestId: () -> String,
    defaultClientId: String = "vscode",
    peerGuard: LoopbackPeerGuard = LoopbackPeerGuard.system(),
    mcpPort: () -> Int = LocalServerPorts::servedMcpPort
) {
    get(MCP_CREDENTIAL_PATH) {
        val reqId = newRequestId()
        if (!call.requireSamePeerUser(peerGuard)) return@get
        // Runs before the lookup, so list() below already reflects the migration.
        store.migrateLegacyToken()
        val requested = call.request.queryParameters["client_id"]?.trim()
        // A blank, overlong or badly formed client_id silently falls back to defaultClientId
        // instead of being rejected. Length is checked after trimming.
        val clientId = requested
            ?.takeIf { it.isNotBlank() && it.length <= MAX_CLIENT_ID_LEN && it.all(::isClientIdChar) }
            ?: defaultClientId

        // Legacy credentials are never handed out here, so repeated calls for one client_id return
        // the same credential instead of issuing a new one.
        val existing = store.list().firstOrNull { it.clientId == clientId && !it.legacy }
        val credential = existing ?: store.issue(clientId)
        val port = call.mcpPortForClient(mcpPort())
        call.respond(
            buildJsonObject {
                put("id", reqId)
                put("client_id", credential.clientId)
                put("token_id", credential.tokenId)
                put("token", credential.secret)
                put("expires_at", credential.expiresAtMs)
                put("port", port)
                put("url", "http://localhost:$port/")
                // Read after any issue() above, so it reflects the store's current state.
                put("legacy_token_present", store.list().any { it.legacy })
            }
        )
    }
}

/**
 * Serves the deprecated single bearer token together with the deprecation
 * headers; answers 503 while no token has been generated yet.
 */
suspend fun ApplicationCall.respondLegacyMcpToken(
    requestId: String,
    token: String?
) {
    // Set before the branch, so the 503 response carries the deprecation headers too.
    markDeprecated()
    // A blank token is treated like a missing one.
    if (token.isNullOrBlank()) {
        respond(
            HttpStatusCode.ServiceUnavailable,
            buildJsonObject {
                put("id", requestId)
                put("error", "MCP bearer token not yet generated")
                put("path", request.uri)
            }
        )
        return
    }
    val port = mcpPortForClient(LocalServerPorts.servedMcpPort())
    respond(
        buildJsonObject {
            put("id", requestId)
            put("token", token)
            put("port", port)
            put("url", "http://localhost:$port/")
            put("deprecated", true)
            put("sunset", MCP_TOKEN_SUNSET_DATE)
            put("successor", MCP_CREDENTIAL_PATH)
        }
    )
}

fun McpClientCredentialStore.legacyBannerMessage(): String? = legacyBanner()?.message

/**
 * Derives the MCP port a client should use from the port in the Host header
 * it used to reach us, shifted by the offset between [mcpPort] and the port
 * this call was served on.
 *
 * All ports involved must be in [1..65535]. If the Host header carries no
 * parsable port, either served/MCP port is out of range, or the derived port
 * is out of range, [mcpPort] is returned unchanged.
 */
fun ApplicationCall.mcpPortForClient(mcpPort: Int): Int =
    mcpPortForClient(
        hostHeader = request.headers["Host"],
        servedPort = request.local.localPort,
        mcpPort = mcpPort
    )

fun mcpPortForClient(hostHeader: String?, servedPort: Int, mcpPort: Int): Int {
    val hostPort = hostHeaderPort(hostHeader) ?: return mcpPort
    if (servedPort in VALID_PORTS && mcpPort in VALID_PORTS) {
        // Apply the same served-to-MCP offset to the port the client connected to.
        val candidate = hostPort + (mcpPort - servedPort)
        // Example: a client reaching us at Host port 18080 while we served on 8080, with MCP on
        // 8081, gets 18080 + (8081 - 8080) = 18081. A result outside 1..65535 falls back to
        // mcpPort.
        return if (candidate in VALID_PORTS) candidate else mcpPort
    }
    return mcpPort
}

/** Extract a validated port from a `Host: host:port` header; null if absent/bad. */
fun hostHeaderPort(hostHeader: String?): Int? {
    val host = hostHeader?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // IPv6 literal hosts are bracketed; plain hosts use `host:port`.
    val portText = if (host.startsWith("[")) {
        // "[::1]:9000" gives "9000". "[::1]" with no port gives "", which fails the ':' check and
        // yields null.
        host.substringAfter(']', "").takeIf { it.startsWith(":") }?.drop(1)
    } else {
        // A bare IPv6 without brackets has >1 colon and no parsable port.
        host.takeIf { host.count { c -> c == ':' } == 1 }?.substringAfter(':')
    }
    // An empty or non-numeric port, as in "host:", gives null.
    val port = portText?.toIntOrNull() ?: return null
    return port.takeIf { it in VALID_PORTS }
}

private val VALID_PORTS = 1..65535
