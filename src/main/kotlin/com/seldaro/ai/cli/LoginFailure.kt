package com.seldaro.ai.cli

/**
 * A login step failed. [code] identifies the failure; [remedy] optionally suggests how to fix it.
 */
class LoginFailure(
    val code: String,
    override val message: String,
    val remedy: String? = null
) : Exception(message)
