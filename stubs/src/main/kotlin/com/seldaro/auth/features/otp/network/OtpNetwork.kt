// Stand-in for the maker's auth library one-time-code client (com.seldaro:auth). No mail is sent: the
// code is printed to stderr and kept in `<SELDARO_HOME>/sdk/sign-in-codes.json` on this machine.
// A verified code signs the email in (a new email signs up) and stores the session in AuthHandler.
package com.seldaro.auth.features.otp.network

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.handler.LocalAccounts
import com.seldaro.core.feature.otp.network.VerifyOtpEmailRequest
import com.seldaro.core.feature.otp.network.VerifyOtpResponse
import com.seldaro.core.storage.SdkStore
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

class OtpNetwork private constructor() {
    private val random = SecureRandom()

    /** Makes a six-digit code for [email], valid for ten minutes, and shows it on this machine. */
    suspend fun sendEmailOtpAsync(email: String): Result<Unit> = runCatching {
        val key = email.trim().lowercase()
        require('@' in key) { "Enter a valid email address" }
        val code = (random.nextInt(900_000) + 100_000).toString()
        synchronized(this) {
            val codes = SdkStore.read(CODES_FILE, codesSerializer).orEmpty()
            val expiresAt = Instant.now().plus(CODE_LIFETIME).toString()
            SdkStore.write(CODES_FILE, codesSerializer, codes + (key to PendingCode(code, expiresAt)))
        }
        System.err.println("Sign-in code for $key: $code (also in ${SdkStore.file(CODES_FILE)})")
    }

    /** Checks the code once; on success the session is stored in [AuthHandler]. */
    suspend fun verifyEmailOtpAsync(request: VerifyOtpEmailRequest): Result<VerifyOtpResponse> = runCatching {
        val key = request.email.trim().lowercase()
        synchronized(this) {
            val codes = SdkStore.read(CODES_FILE, codesSerializer).orEmpty()
            val pending = codes[key] ?: error("No sign-in code was sent to $key")
            check(Instant.parse(pending.expiresAt).isAfter(Instant.now())) { "The sign-in code has expired" }
            check(pending.code == request.otp.trim()) { "The sign-in code is not correct" }
            SdkStore.write(CODES_FILE, codesSerializer, codes - key)
        }
        val account = LocalAccounts.signIn(key)
        val expiresAt = Instant.now().plus(SESSION_LIFETIME).toString()
        AuthHandler.shared().storeSession(account.user, account.accessToken, account.refreshToken, expiresAt)
        VerifyOtpResponse(account.user, account.accessToken, account.refreshToken, expiresAt)
    }

    companion object {
        private const val CODES_FILE = "sign-in-codes.json"
        private val CODE_LIFETIME = Duration.ofMinutes(10)
        private val SESSION_LIFETIME = Duration.ofDays(30)
        private val codesSerializer = MapSerializer(String.serializer(), PendingCode.serializer())
        private val instance by lazy { OtpNetwork() }

        fun shared(): OtpNetwork = instance
    }
}

@Serializable
private data class PendingCode(val code: String, val expiresAt: String)
