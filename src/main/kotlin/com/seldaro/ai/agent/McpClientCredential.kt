package com.seldaro.ai.agent

import kotlinx.serialization.Serializable

/**
 * A per-client MCP credential. `tokenId` is the stable per-client identifier,
 * and [toPrincipal] carries it into the [Principal] this credential
 * authenticates as.
 *
 * All timestamps are epoch milliseconds; an [expiresAtMs] of `0` means the
 * credential never expires. [legacy] marks backfilled credentials.
 */
@Serializable
data class McpClientCredential(
    val clientId: String,
    val tokenId: String,
    val secret: String,
    val appId: String = "",
    val businessId: String? = null,
    val aiScopes: Set<String> = emptySet(),
    val issuedAtMs: Long = 0L,
    val expiresAtMs: Long = 0L,
    val legacy: Boolean = false,
) {
    /**
     * The expiry instant itself already counts as expired. A zero expiresAtMs is checked first, so
     * such a credential never expires.
     */
    fun isExpired(nowMs: Long): Boolean = expiresAtMs != 0L && nowMs >= expiresAtMs

    /** Whole days until expiry (floor, never negative); `null` when the credential never expires. */
    fun daysRemaining(nowMs: Long): Long? =
        if (expiresAtMs == 0L) null else maxOf((expiresAtMs - nowMs) / MILLIS_PER_DAY, 0L)

    /** The [Principal] this credential authenticates as on the given [surface]. */
    fun toPrincipal(surface: ToolSurfaceId): Principal = Principal(
        appId = appId,
        businessId = businessId,
        aiScopes = aiScopes,
        tokenId = tokenId,
        surface = surface,
        origin = PrincipalOrigin.CREDENTIALED,
    )

    companion object {
        // This is 24 × 60 × 60 × 1000. daysRemaining floors by it, so 36 hours left gives 1, and
        // an expiry already passed gives 0.
        const val MILLIS_PER_DAY = 86_400_000L

        /** Grace period for [legacy] credentials. */
        const val LEGACY_TTL_DAYS = 90L

        /** Event name for a use of a [legacy] backfilled credential. */
        const val EVENT_LEGACY_TOKEN_USED = "legacy_token_used"

        /** The `clientId` used for legacy shared-token access. */
        const val LEGACY_CLIENT_ID = "legacy-shared-bearer"
    }
}
