package com.seldaro.ai.cli

/**
 * The typed result of trying to bring the server up: whether it started, the error if it did
 * not, and the port it was started on.
 */
data class ServeStart(val ok: Boolean, val error: String?, val port: Int)
