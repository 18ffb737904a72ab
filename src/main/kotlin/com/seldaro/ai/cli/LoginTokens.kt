package com.seldaro.ai.cli

/** The credentials a CLI login leaves behind - the access token, plus refresh token and expiry when issued. */
data class LoginTokens(val accessToken: String, val refreshToken: String?, val expiresAt: String?)
