/*
 * Holds the result of one hook process run, as built by HookRegistry.
 */
package com.seldaro.ai.agent

import kotlin.time.Instant

data class HookRunRecord(
    val hookId: String,
    val event: HookEvent,
    val startedAt: Instant,
    val exitCode: Int,
    val stdout: String,
    val stderr: String,
)
