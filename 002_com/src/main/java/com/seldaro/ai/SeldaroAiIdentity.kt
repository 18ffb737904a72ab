package com.seldaro.ai

/**
 * Stable identity of this app, passed to `SeldaroSDK.init {}` and used by the startup code.
 */
object SeldaroAiIdentity {
    /** Host-app id passed to the SDK. */
    const val APP_ID = "com.seldaro.ai"

    /** Server used when the startup config supplies no (or a blank) server URL. */
    const val DEFAULT_SERVER = "https://api.vendor.example"

    /** Brand seed colour (ARGB) handed to the SDK. */
    const val BRAND_SEED_COLOR: Long = 0xFF4C6FFFL

    /** Name of the environment variable that carries the Sentry DSN. */
    const val SENTRY_DSN_ENV = "SELDARO_AI_SENTRY_DSN"

    /** Built-in Sentry DSN; empty when none is configured. */
    const val SENTRY_DSN = ""

    val VERSION_NAME: String = "1.6.4"

    const val GIT_SHA = "dev"

    val SDK_VERSION: String = "3.0.6"

    /** Oldest version allowed to run. */
    const val MIN_VERSION = "0.0.0"

    /** Version users are advised to update to, if any. */
    var RECOMMENDED_VERSION: String? = null
        /**
         * Only code inside this object can assign it, and nothing here does, so it stays null.
         */
        private set

    /** Where users download updates. */
    const val STORE_URL = "https://ai.vendor.example/download"

    /** Default name of the SDK's own local database. */
    const val SDK_DB_NAME = "seldaro-ai-sdk.db"

    /** Storage names owned by the app itself; the SDK store must not open under any of these. */
    internal val RESERVED_DB_NAMES: Set<String> = setOf("seldaro-ai.db", "models")
}
