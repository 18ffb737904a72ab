package com.seldaro.ai.agent

import com.seldaro.ai.platform.CredentialStorage
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Manages issued MCP-bridge client credentials (issue / revoke, including a one-click revoke
 * of the legacy shared bearer) plus the migration of an existing single-token install into a
 * named "legacy shared bearer" credential.
 *
 * Persisted as a JSON list under [KEY_CREDENTIALS] in [CredentialStorage]; the legacy shared
 * token stays under its existing [LEGACY_KEY] key.
 *
 * @param audit when non-null, use of the legacy shared bearer is recorded through this
 *  [ToolAuditSink].
 */
class McpClientCredentialStore(
    private val credentialStorage: CredentialStorage,
    private val now: () -> Long,
    private val audit: ToolAuditSink? = null,
    private val secretFactory: () -> String = { newCredentialSecret() },
) {
    companion object {
        const val KEY_CREDENTIALS = "mcp_client_credentials"

        /** The legacy single-token key. */
        const val LEGACY_KEY = "mcp_bearer_token"

        /** Holds [REVOKED_MARKER] once the user revoked the shared token. */
        const val KEY_LEGACY_REVOKED = "mcp_shared_bearer_revoked"
        const val REVOKED_MARKER = "revoked"
    }

    // ignoreUnknownKeys lets rows with extra fields still decode, and encodeDefaults writes
    // default-valued fields such as legacy into every row.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    // Missing, blank or undecodable stored JSON all yield an empty list, so the next persist
    // overwrites whatever could not be decoded.
    fun list(): List<McpClientCredential> =
        credentialStorage.get(KEY_CREDENTIALS)
            ?.takeIf { it.isNotBlank() }
            ?.let { runCatching { json.decodeFromString(ListSerializer(McpClientCredential.serializer()), it) }.getOrNull() }
            ?: emptyList()

    /** Issues a fresh credential for [clientId], replacing any existing credential for it. */
    fun issue(
        clientId: String,
        appId: String = "",
        businessId: String? = null,
        aiScopes: Set<String> = emptySet(),
        ttlDays: Long? = null,
    ): McpClientCredential {
        val issuedAt = now()
        val credential = McpClientCredential(
            clientId = clientId,
            tokenId = newTokenId(),
            secret = secretFactory(),
            appId = appId,
            businessId = businessId,
            aiScopes = aiScopes,
            issuedAtMs = issuedAt,
            expiresAtMs = ttlDays?.let { issuedAt + it * 86_400_000 } ?: 0L,
        )
        // Keeps at most one credential per clientId. The old one stops verifying once this is
        // stored.
        persist(list().filterNot { it.clientId == clientId } + credential)
        return credential
    }

    fun revoke(tokenId: String): Boolean {
        val current = list()
        val filtered = current.filterNot { it.tokenId == tokenId }
        // An unchanged size means no row had this tokenId. Every row sharing the tokenId is
        // removed.
        if (filtered.size == current.size) return false
        persist(filtered)
        return true
    }

    /**
     * One-click revoke of the legacy shared bearer. Deletes the actual secret from storage
     * and records a revoked marker so the migration does not re-adopt the same secret.
     * The registered "legacy-shared-bearer" credential is revoked as well.
     */
    fun revokeLegacy(): Boolean {
        val legacy = list().firstOrNull { it.legacy }
        credentialStorage.delete(LEGACY_KEY)
        // The marker is set even when no legacy row exists, so a later migration still finds the
        // revoke.
        credentialStorage.set(KEY_LEGACY_REVOKED, REVOKED_MARKER)
        // Returns false when no legacy row existed, even though the secret was deleted and the
        // marker set.
        return legacy?.let { revoke(it.tokenId) } ?: false
    }

    /** True once the user revoked the shared token ([revokeLegacy]). */
    fun sharedBearerRevoked(): Boolean = credentialStorage.get(KEY_LEGACY_REVOKED) == REVOKED_MARKER

    /**
     * Issues a brand-new legacy shared bearer and clears the revoked marker — rotation of the
     * legacy secret replaces a prior revoke.
     */
    fun rotateSharedToken(): McpClientCredential {
        // Drop every existing legacy row so the secret being replaced can never resurface
        // as an active credential.
        val survivors = list().filterNot { it.legacy }
        // Old legacy rows are gone before the new secret is generated, so a failure after this
        // point leaves no legacy credential.
        persist(survivors)
        // Clearing the marker stops migrateLegacyToken from deleting the new secret stored just
        // below.
        credentialStorage.delete(KEY_LEGACY_REVOKED)
        val secret = secretFactory()
        credentialStorage.set(LEGACY_KEY, secret)
        val issuedAt = now()
        val credential = McpClientCredential(
            clientId = "legacy-shared-bearer",
            tokenId = newTokenId(),
            secret = secret,
            appId = "",
            businessId = null,
            aiScopes = emptySet(),
            issuedAtMs = issuedAt,
            expiresAtMs = issuedAt + 7_776_000_000L,
            legacy = true,
        )
        persist(survivors + credential)
        return credential
    }

    /**
     * Migrates an existing legacy shared bearer secret ([LEGACY_KEY]) into a named
     * ("legacy-shared-bearer") credential the first time it is found, expiring in 90 days.
     * No-op once a legacy credential exists; returns the created credential, or null when
     * nothing was migrated.
     */
    fun migrateLegacyToken(): McpClientCredential? {
        // The revoked marker wins over a stored secret, so a secret left under LEGACY_KEY is never
        // re-adopted after a revoke.
        if (sharedBearerRevoked()) {
            // Remove any dangling secret so it can never authenticate again; migrate nothing.
            credentialStorage.delete(LEGACY_KEY)
            return null
        }
        // Already migrated if any legacy credential row exists.
        val existing = list()
        if (existing.any { it.legacy }) return null
        // A blank stored secret is never migrated, so it cannot become a credential that matches.
        val secret = credentialStorage.get(LEGACY_KEY)?.takeIf { it.isNotBlank() } ?: return null
        val issuedAt = now()
        val credential = McpClientCredential(
            clientId = "legacy-shared-bearer",
            tokenId = newTokenId(),
            secret = secret,
            appId = "",
            businessId = null,
            aiScopes = emptySet(),
            issuedAtMs = issuedAt,
            expiresAtMs = issuedAt + 7_776_000_000L,
            legacy = true,
        )
        persist(existing + credential)
        return credential
    }

    /**
     * Verifies [presented] against the stored credentials. Use of the legacy shared bearer is
     * recorded via [audit] when wired. Returns the matching unexpired credential, or null
     * when the token is blank, unknown or expired.
     */
    suspend fun verify(presented: String, surface: ToolSurfaceId): McpClientCredential? {
        if (presented.isBlank()) return null
        val current = now()
        // The first row whose secret matches wins. Later rows are not consulted.
        val match = list().firstOrNull { constantTimeEquals(presented, it.secret) }
        if (match == null) {
            return null // unknown token — not attributable to any client
        }
        // An expired match returns null without trying later rows that hold the same secret.
        if (match.isExpired(current)) {
            return null
        }
        // Authenticated with the legacy shared bearer token; the secret itself is not logged.
        if (match.legacy) {
            // Only a successful, unexpired legacy match is audited.
            audit?.record(
                ToolAuditEvent(
                    eventName = "legacy_token_used",
                    toolName = "-",
                    providerId = "-",
                    providerTier = ToolTrustTier.UserAddedLocal,
                    surface = surface,
                    capabilities = emptySet(),
                    decision = "allow",
                    argDigest = "-",
                    principalTokenId = match.tokenId,
                    initiatorClientId = match.clientId,
                    outcome = "legacy shared bearer token; no tenancy; expires in ${match.daysRemaining(current)} day(s)",
                )
            )
        }
        return match
    }

    /** Banner info for the legacy credential, or null when there is no legacy credential. */
    fun legacyBanner(): LegacyCredentialBanner? {
        val legacy = list().firstOrNull { it.legacy } ?: return null
        val current = now()
        return LegacyCredentialBanner(
            credentialId = legacy.tokenId,
            daysRemaining = legacy.daysRemaining(current) ?: 0L,
            expired = legacy.isExpired(current),
        )
    }

    private fun persist(list: List<McpClientCredential>) {
        credentialStorage.set(KEY_CREDENTIALS, json.encodeToString(ListSerializer(McpClientCredential.serializer()), list))
    }
}

/** What the settings banner shows about the legacy shared bearer credential. */
data class LegacyCredentialBanner(
    val credentialId: String,
    val daysRemaining: Long,
    val expired: Boolean,
) {
    val message: String
        get() = if (expired) {
            "The legacy shared MCP bearer token has expired. Issue a per-client credential to reconnect."
        } else {
            "A legacy shared MCP bearer token is in use; it expires in $daysRemaining day(s). Issue a per-client credential and revoke it."
        }
}
