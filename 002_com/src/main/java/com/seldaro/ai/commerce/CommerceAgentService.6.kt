package com.seldaro.ai.commerce

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import kotlinx.serialization.json.Json

// This file is one part of the CommerceAgentService class. It holds the approve and reject
// entry points and the shared routine that posts an approval decision and then refreshes
// the approval and activity data. The members listed below are declared in other parts.
//
// val SUMMARY_WINDOWS: List<String> (companion)
// val GATEABLE_ACTIONS: List<String> (companion)
// suspend fun refreshApprovals()
// suspend fun refreshActivity()
// fun HttpRequestBuilder.auth(token: String)
// private suspend fun mutate(notFoundId: String, call: suspend (String) -> HttpResponse): Result<String>
// private class ReasonBody(val reason: String)
class CommerceAgentService internal constructor(
    internal val httpClient: HttpClient,
    internal val baseUrl: String,
    private val json: Json,
) {
    /** POST `/approvals/{id}/approve`. */
    suspend fun approve(requestId: String, reason: String? = null): Result<Unit> =
        decideOnApproval(requestId, approve = true, reason = reason)

    /** POST `/approvals/{id}/reject`. */
    suspend fun reject(requestId: String, reason: String): Result<Unit> =
        decideOnApproval(requestId, approve = false, reason = reason)

    private suspend fun decideOnApproval(
        requestId: String,
        approve: Boolean,
        reason: String?,
    ): Result<Unit> {
        // The verb becomes the last path segment, so approve and reject share one request shape.
        val verb = if (approve) "approve" else "reject"
        val outcome = mutate(notFoundId = requestId) { token ->
            httpClient.post(
                "$baseUrl/api/ai/v1/commerce/approvals/${requestId.encodeURLPathPart()}/$verb"
            ) {
                contentType(ContentType.Application.Json)
                auth(token)
                // A null reason is sent as an empty string, so the request always carries a JSON
                // body with a reason field.
                setBody(json.encodeToString(ReasonBody.serializer(), ReasonBody(reason ?: "")))
            }
        }
        // On failure, return before either refresh runs, so approvals and activity are reloaded
        // only after the server accepted the decision.
        outcome.getOrElse { return Result.failure(it) }
        // Refresh approvals and activity after the decision.
        refreshApprovals()
        refreshActivity()
        // Success reflects only the decision call. It is returned once both refreshes have
        // completed.
        return Result.success(Unit)
    }

    companion object {

        /** Convert a display amount (major units) to integer minor units, rounding half-even
         *  ([Math.rint]) so `12.34` → `1234`; non-positive amounts give `0`. */
        fun majorToMinor(major: Double): Long =
            if (major <= 0.0) 0L else Math.rint(major * 100.0).toLong()
    }
}
