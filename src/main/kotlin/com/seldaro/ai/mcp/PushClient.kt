package com.seldaro.ai.mcp

/**
 * Push delivery adapter to external clients.
 */
interface PushClient {
    /**
     * The delivery outcome comes back as a Result, so callers should check it for failure.
     */
    fun send(client: String, payload: String): Result<Unit>
}
