package com.seldaro.ai.platform

/**
 * Shape check for the `iv:ct` envelope (single colon separator, both halves
 * base64-shaped).
 *
 * This is **NOT** a cryptographic verification — it is a shape sniff used to
 * refuse an obviously malformed value.
 */
object EncryptedEnvelope {

    /**
     * Returns `true` iff [value] is shaped like an `iv:ct` envelope (single
     * colon + non-empty base64-shaped halves of plausible length).
     * Accepts both base64 and base64url alphabets.
     */
    fun looksLikeEnvelope(value: String): Boolean {
        // Any extra colon gives more than two parts and is rejected.
        val parts = value.split(":")
        if (parts.size != 2) return false
        val (iv, ct) = parts
        // IV must be 12 to 32 characters; ciphertext at least 12, so empty halves fail.
        if (iv.length !in MinIvB64Len..MaxIvB64Len) return false
        if (ct.length < MinCtB64Len) return false
        return BASE64_BODY.matches(iv) && BASE64_BODY.matches(ct)
    }

    private val BASE64_BODY = Regex("^[A-Za-z0-9+/=_-]+$")
    private const val MinIvB64Len = 12
    private const val MaxIvB64Len = 32
    private const val MinCtB64Len = 12
}
