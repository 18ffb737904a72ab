package com.seldaro.ai.commerce

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLPathPart

private suspend fun loadMoreActivityRequest(service: CommerceAgentService, cursor: String, token: String): HttpResponse {
    // The cursor is percent-encoded before it is appended, and an empty cursor still sends an
    // empty cursor parameter.
    val q = service.baseUrl + "/api/ai/v1/commerce/activity?cursor=" + cursor.encodeURLPathPart()
    return HttpStatement(HttpRequestBuilder().apply { url(q); service.auth(this, token); method = HttpMethod.Get }, service.httpClient).execute()
}
