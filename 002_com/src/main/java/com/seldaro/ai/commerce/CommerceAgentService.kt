package com.seldaro.ai.commerce

/**
 * Equals the parent package name, not this file's own package.
 */
private const val APP_ID = "com.seldaro.ai"

/** Poll interval for commerce data. */
internal const val COMMERCE_POLL_INTERVAL_MS = 20_000L

private const val TAG = "CommerceAgentService"

/** Upper bound for a single fetch. */
private const val FETCH_TIMEOUT_MS = 12_000L
