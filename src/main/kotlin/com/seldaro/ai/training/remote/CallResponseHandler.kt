package com.seldaro.ai.training.remote

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

/**
 * Validates a call [response], returning its body text, or `null` when
 * [allow404]/[notFoundCode] classify a 404 as an expected absence. Any other
 * failure throws via [RemoteErrors.fromBody].
 */
internal suspend fun RemoteTrainingController.handleCallResponse(
    response: HttpResponse,
    allow404: Boolean,
    notFoundCode: String?,
): String? {
    // The body is read before the status check so that error parsing has its text.
    val text = response.bodyAsText()
    if (response.status.isSuccess()) return text
    // Non-404 failures always throw, even when allow404 is set.
    if (!allow404 || response.status != HttpStatusCode.NotFound) {
        throw RemoteErrors.fromBody(response.status, text, remote.base)
    }
    // The parsed failure decides absence and is rethrown unchanged when the 404 does not count as
    // absence.
    val failure = RemoteErrors.fromBody(response.status, text, remote.base)
    val absent =
        if (notFoundCode != null) {
            // Only the named backend code counts as absence.
            failure.code == notFoundCode
        } else {
            // Any code except a transport-level `http_*` one counts as absence.
            !failure.code.startsWith("http_")
        }
    if (!absent) throw failure
    return null
}
