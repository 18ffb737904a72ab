package com.seldaro.ai

/**
 * Seldaro AI app identity: versions, the SDK app id, the default server, the store URL and the
 * database names the SDK boot relies on.
 */
object SeldaroAiIdentity {
    /**
     * This is passed to the SDK as its app id at boot.
     */
    const val APP_ID = "com.seldaro.ai"
    const val DEFAULT_SERVER = "https://api.company.example"

    // Brand seed colour, ARGB.
    const val BRAND_SEED_COLOR = 0xFF4C6FFFuL

    // Environment variable that may hold the Sentry DSN.
    const val SENTRY_DSN_ENV = "SELDARO_AI_SENTRY_DSN"
    const val SENTRY_DSN = ""

    val VERSION_NAME = "1.6.5"
    const val GIT_SHA = "dev"
    val SDK_VERSION = "3.0.7"
    const val MIN_VERSION = "0.0.0"
    /**
     * The value starts as null; the private setter means only code inside this object can change
     * it.
     */
    var RECOMMENDED_VERSION: String? = null
        private set

    const val STORE_URL = "https://ai.company.example/download"

    // Database name of the SDK's own store.
    const val SDK_DB_NAME = "seldaro-ai-sdk.db"

    // Database names owned by the app's own storage; the SDK store must never be opened under one of these.
    internal val RESERVED_DB_NAMES = setOf("seldaro-ai.db", "models")
}
