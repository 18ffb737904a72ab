package com.seldaro.ai.commerce

import io.ktor.client.statement.HttpResponse

/**
 * Hands the token to the call once, with no retry.
 */
@Suppress("unused")
private suspend fun mutateResponse(token: String, call: suspend (String) -> HttpResponse): HttpResponse = call(token)
