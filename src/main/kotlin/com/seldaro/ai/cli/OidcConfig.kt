package com.seldaro.ai.cli

/** Resolved OIDC endpoints. */
data class OidcConfig(val authorizationEndpoint: String, val tokenEndpoint: String)
