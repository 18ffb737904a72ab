/*
 * Stores an MCP client credential on a connection's attributes under a typed key. It also picks
 * the client id for tool policy, falling back to the header id for missing or legacy credentials.
 */
package com.seldaro.ai.mcp

import com.seldaro.ai.agent.McpClientCredential
import io.ktor.util.AttributeKey

internal val McpConnectionCredentialKey = AttributeKey<McpClientCredential>("seldaro.mcp.connectionCredential")

/**
 * Client id used for tool policy: the header-supplied id when there is no credential or the
 * credential is a legacy one, otherwise the credential's own client id.
 */
fun clientIdForPolicy(credential: McpClientCredential?, headerClientId: String?): String? =
    when {
        credential == null -> headerClientId
        credential.legacy -> headerClientId
        else -> credential.clientId
    }
