package com.seldaro.ai.commerce

import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse

/** `GET /api/ai/v1/commerce/policy`. */
internal suspend fun CommerceAgentService.fetchPolicy(token: String): HttpResponse =
    httpClient.get("$baseUrl/api/ai/v1/commerce/policy") { auth(token) }
