package com.seldaro.ai.server

import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.ValidationReport
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext

/**
 * Validates a spec and answers the validation report.
 *
 * An envelope that cannot be read yields HTTP 200 with `ok: false` and the
 * envelope's issues, so a client gets the structured list in one round trip.
 */
internal suspend fun TrainingController.validateRoute(
    context: RoutingContext,
    limits: TrainingRouteLimits,
) {
    val envelope =
        try {
            // The body read is capped at jsonBodyCapBytes.
            readSpecEnvelope(context.call, limits.jsonBodyCapBytes)
        } catch (e: SpecEnvelopeException) {
            // Malformed envelope → a structured not-ok report (200).
            return context.call.respondTraining(
                HttpStatusCode.OK,
                ValidationReport.serializer(),
                ValidationReport(ok = false, issues = e.issues),
            )
        }
    // A missing plan member is treated as false.
    val runPlan = envelope.booleanMember("plan") ?: false
    // A readable envelope is also answered 200; whether the spec passed is carried in the report.
    return context.call.respondTraining(
        HttpStatusCode.OK,
        ValidationReport.serializer(),
        validate(envelope.specText, runPlan),
    )
}
