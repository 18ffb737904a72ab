package com.seldaro.ai.commerce

import io.ktor.client.statement.HttpResponse

/**
 * Runs the given call once and returns its response as is.
 */
@Suppress("unused")
private suspend fun loadResponse(call: suspend () -> HttpResponse): HttpResponse = call()
