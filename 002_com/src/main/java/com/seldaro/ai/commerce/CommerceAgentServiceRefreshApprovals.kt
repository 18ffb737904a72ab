package com.seldaro.ai.commerce

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

/**
 * Fetches approvals with a single GET, authorised by service.auth using the given token.
 */
private suspend fun refreshApprovalsRequest(service: CommerceAgentService, token: String): HttpResponse =
    HttpStatement(HttpRequestBuilder().apply { url(service.baseUrl + "/api/ai/v1/commerce/approvals"); service.auth(this, token); method = HttpMethod.Get }, service.httpClient).execute()
