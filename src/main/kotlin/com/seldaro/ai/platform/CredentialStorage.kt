/*
 * Abstracts secret storage. Implementors supply get, set and delete; encryption reporting defaults
 * to false, and the MCP token is read through get.
 */
package com.seldaro.ai.platform

/** Key/value store for secrets (API keys, tokens). */
interface CredentialStorage {
    fun get(key: String): String?
    fun set(key: String, value: String)
    fun delete(key: String)

    /** Whether values are encrypted on disk. */
    fun isEncryptedAtRest(): Boolean = false

    /** The local MCP server's bearer token, if one has been issued. */
    fun getMcpBearerToken(): String? = get("mcp_bearer_token")
}
