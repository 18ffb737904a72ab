/*
 * Reads a grant token's payload into a JobGrant and turns that grant into a headless Principal.
 * parseUnverified trims and splits the token, then base64url-decodes the middle part and parses it
 * as a JSON object. It also requires a numeric exp that is still in the future. It then fills the
 * fields through the private claim helpers, which turn missing or mistyped claims into empty
 * values. isExpired and permits answer later checks against the stored expiry and capability set.
 */
package com.seldaro.ai.agent

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * The AI-scoped grant carried onto a headless call, built from a grant JWT
 * ([parseUnverified]).
 *
 * [parseUnverified] does **not** verify the JWT signature. What it does check is the shape
 * (a three-part JWT with a parseable JSON payload) and that `exp` has not passed.
 */
data class JobGrant(
    val businessId: String,
    val appId: String,
    /** The AI scopes this grant permits. */
    val aiScopes: Set<String>,
    /** The capabilities this grant permits. */
    val grants: Set<Capability>,
    val tokenId: String,
    /** Absolute expiry, epoch millis; 0 means no expiry. */
    val expiresAtMs: Long,
) {
    /** True when a set expiry has been reached. */
    fun isExpired(nowMs: Long): Boolean = expiresAtMs != 0L && nowMs >= expiresAtMs

    /** Whether this grant permits [capability]. */
    fun permits(capability: Capability): Boolean = capability in grants

    /**
     * The synthetic [Principal] a headless call runs under: the grant's own identity and scoped
     * authority. A blank [businessId] becomes null.
     */
    fun toPrincipal(traceId: String? = null): Principal = Principal(
        appId = appId,
        businessId = businessId.takeIf { it.isNotBlank() },
        aiScopes = aiScopes,
        tokenId = tokenId,
        surface = ToolSurfaceId.HEADLESS,
        traceId = traceId,
        origin = PrincipalOrigin.CREDENTIALED,
    )

    /**
     * Names of the payload claims that parseUnverified reads.
     */
    companion object {
        const val CLAIM_BUSINESS_ID = "businessId"
        const val CLAIM_APP_ID = "appId"
        const val CLAIM_AI_SCOPES = "aiScopes"
        const val CLAIM_GRANTS = "grants"
        const val CLAIM_JTI = "jti"
        const val CLAIM_EXP = "exp"

        /**
         * Parses a grant JWT **without verifying its signature**, or returns null if it is
         * malformed, has no numeric `exp`, or is expired. Unknown grant names are ignored.
         */
        fun parseUnverified(jwt: String?, nowMs: Long): JobGrant? {
            val raw = jwt?.trim()
            // Null, empty or whitespace-only input returns null before any splitting.
            if (raw.isNullOrEmpty()) return null
            val parts = raw.split('.')
            // Header and signature are only counted, and parts[1] is the sole part decoded.
            if (parts.size != 3) return null
            // A segment that is not valid base64url yields null here.
            val payloadJson = decodeBase64Url(parts[1])?.decodeToString() ?: return null
            // A JSON syntax error and valid JSON that is not an object, such as an array, both end
            // as null.
            val claims = runCatching {
                Json.parseToJsonElement(payloadJson) as? JsonObject
            }.getOrNull() ?: return null

            // exp is in seconds and must read as a whole number. A missing claim, an object, or a
            // value like 1.5 returns null.
            val expSeconds = (claims[CLAIM_EXP] as? JsonPrimitive)?.longOrNull ?: return null
            // Converts to millis, for example exp 2000 becomes 2000000.
            val expiresAtMs = expSeconds * 1000
            // A token whose expiry equals nowMs is rejected, the same >= rule that isExpired uses.
            if (nowMs >= expiresAtMs) return null

            // aiScopes and grants accept either a JSON array or one space-separated string, so
            // "read write" becomes {read, write}. Grant names must match a Capability entry name
            // exactly, and unmatched names are dropped. Absent string claims become "".
            return JobGrant(
                businessId = claims.stringOrEmpty(CLAIM_BUSINESS_ID),
                appId = claims.stringOrEmpty(CLAIM_APP_ID),
                aiScopes = claims.stringSet(CLAIM_AI_SCOPES),
                grants = claims.stringSet(CLAIM_GRANTS)
                    .mapNotNull { name -> Capability.entries.firstOrNull { it.name == name } }
                    .toSet(),
                tokenId = claims.stringOrEmpty(CLAIM_JTI),
                expiresAtMs = expiresAtMs,
            )
        }
    }
}

/** The bytes of a base64url segment (JWT alphabet, padding optional), or null when it doesn't decode. */
private fun decodeBase64Url(segment: String): ByteArray? =
    runCatching { java.util.Base64.getUrlDecoder().decode(segment.trimEnd('=')) }.getOrNull()

/** The string claim [key], or "" when absent or not a string. */
private fun JsonObject.stringOrEmpty(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

/** The claim [key] as a set of strings: a JSON array of strings, or one space-separated string. */
private fun JsonObject.stringSet(key: String): Set<String> = when (val v = this[key]) {
    is JsonArray -> v.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.toSet()
    is JsonPrimitive -> v.contentOrNull?.split(' ')?.filter { it.isNotBlank() }?.toSet().orEmpty()
    else -> emptySet()
}
