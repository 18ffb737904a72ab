package com.seldaro.ai.server

import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext

/**
 * Starts a training job.
 *
 * A fresh job is answered **202** (Accepted); an idempotency replay returns the
 * original job as **200**, as told by `StartResult.replayed`.
 */
internal suspend fun TrainingController.startRoute(
    context: RoutingContext,
    limits: TrainingRouteLimits,
) {
    // The Idempotency-Key header wins over the body's `client_request_id`. The
    // chosen key must be at most 128 characters with no control characters, else
    // the request is rejected. An empty header is "absent"; an all-blank body id is
    // ignored too.
    val headerKey =
        context.call.request.headers["Idempotency-Key"]
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    val envelope =
        try {
            readSpecEnvelope(context.call, limits.jsonBodyCapBytes)
        } catch (e: SpecEnvelopeException) {
            // A body we cannot read is rejected with 400 `spec_invalid`.
            throw TrainingException(
                code = "spec_invalid",
                message = e.message ?: "the spec is not valid JSON",
                retryable = false,
                issues = e.issues,
                status = HttpStatusCode.BadRequest.value,
            )
        }
    // The body id is consulted only when the header is absent or blank after trimming; both are
    // trimmed before the checks below.
    val idempotency = headerKey ?: envelope.stringMember("client_request_id")?.trim()?.takeIf { it.isNotEmpty() }
    // Length counts UTF-16 chars of the trimmed key: 128 passes, 129 is rejected. A null key skips
    // the check.
    if (idempotency != null && (idempotency.length > 128 || idempotency.any(Char::isISOControl))) {
        throw TrainingHttp.invalid("the idempotency key must be at most 128 printable characters")
    }

    // The caller's client id is passed along with the spec and the key.
    return start(envelope.specText, idempotency, TrainingHttp.clientOf(context.call)).withUrls().let { result ->
        val status = if (result.replayed) HttpStatusCode.OK else HttpStatusCode.Accepted
        // replayed picks 200 over 202, and the result carries the URLs added by withUrls.
        context.call.respondTraining(status, StartResult.serializer(), result)
    }
}
