package com.seldaro.ai.mcp

import com.seldaro.ai.agent.Principal
import com.seldaro.ai.agent.PrincipalOrigin
import com.seldaro.ai.agent.ToolSurfaceId

/** Command-line flag naming the MCP client id of the stdio bridge. */
const val MCP_CLIENT_ID_FLAG = "--mcp-client-id"

/** Key under which the stdio MCP client credential is looked up (`mcp_client_credential:<clientId>`). */
fun mcpClientCredentialKey(clientId: String) = "mcp_client_credential:$clientId"

/** Parse `--mcp-client-id <id>` / `--mcp-client-id=<id>`. */
fun parseMcpClientId(args: Array<String>): String? {
    // The `=` form wins when both forms are given. A blank value yields null, not a fallback to
    // the separate form.
    args.firstOrNull { it.startsWith("$MCP_CLIENT_ID_FLAG=") }
        ?.let { return it.substringAfter('=').trim().ifBlank { null } }
    val i = args.indexOf(MCP_CLIENT_ID_FLAG)
    // If the next argument starts with `--`, it is taken as another flag, so no id is read.
    return if (i >= 0 && i + 1 < args.size && !args[i + 1].startsWith("--")) {
        args[i + 1].trim().ifBlank { null }
    } else null
}

/**
 * Derive the stdio principal for this bridge. Credentialed when a non-blank
 * client id resolves to a non-blank credential via [credentialFor]; otherwise
 * [Principal.anonymous] on [ToolSurfaceId.MCP_STDIO].
 */
fun stdioPrincipal(clientId: String?, credentialFor: (String) -> String?): Principal {
    // A missing client id and a missing or blank credential both give an anonymous principal
    // instead of an error.
    if (clientId.isNullOrBlank()) return Principal.anonymous(ToolSurfaceId.MCP_STDIO)
    val credential = credentialFor(mcpClientCredentialKey(clientId))
    if (credential.isNullOrBlank()) return Principal.anonymous(ToolSurfaceId.MCP_STDIO)
    return Principal(
        "",
        tokenId = credentialTokenId(clientId, credential),
        surface = ToolSurfaceId.MCP_STDIO,
        origin = PrincipalOrigin.CREDENTIALED,
    )
}

/** Stable non-secret token id from clientId + credential (FNV-1a hash). */
internal fun credentialTokenId(clientId: String, credential: String): String {
    // This hashes UTF-16 chars rather than UTF-8 bytes, so non-ASCII input differs from byte-wise
    // FNV-1a.
    var h = -3750763034362895579L // FNV-1a 64-bit offset basis
    val s = "$clientId|$credential"
    for (c in s) {
        h = h xor c.code.toLong()
        h *= 1099511628211L
    }
    // Padding to 16 hex digits keeps leading zeros before the first 12 are taken, e.g.
    // "stdio-cli-" plus 12 hex digits. The credential never appears.
    return "stdio-$clientId-${h.toULong().toString(16).padStart(16, '0').take(12)}"
}
