// Stand-in for the maker's SDK one-time-code request and response (com.seldaro:core).
package com.seldaro.core.feature.otp.network

import com.seldaro.core.feature.auth.model.SeldaroUser

data class VerifyOtpEmailRequest(
    val email: String,
    val otp: String,
    val purpose: String,
    val deviceId: String,
    val platform: String,
)

data class VerifyOtpResponse(
    val user: SeldaroUser,
    val accessToken: String,
    val refreshToken: String,
    /** ISO-8601 instant after which the session is no longer valid. */
    val expiresAt: String,
)
