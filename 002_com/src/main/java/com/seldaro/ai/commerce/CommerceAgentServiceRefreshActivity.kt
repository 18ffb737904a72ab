package com.seldaro.ai.commerce

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

/**
 * First activity page: same endpoint as the cursor request, but with no cursor parameter.
 */
private suspend fun refreshActivityRequest(service: CommerceAgentService, token: String): HttpResponse =
    HttpStatement(HttpRequestBuilder().apply { url(service.baseUrl + "/api/ai/v1/commerce/activity"); service.auth(this, token); method = HttpMethod.Get }, service.httpClient).execute()
