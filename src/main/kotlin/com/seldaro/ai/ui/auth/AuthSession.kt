/*
 * Holds a signed-in user's id with its access and refresh tokens.
 */
package com.seldaro.ai.ui.auth

data class AuthSession(val userId: String, val accessToken: String, val refreshToken: String)
