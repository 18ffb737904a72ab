/*
 * Serves either the training schema or one named spec example. A missing controller fails first as
 * unavailable, and then the optional example query parameter chooses between the two responses.
 */
package com.seldaro.ai.server

import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun respondSchemaOrExample(controller: TrainingController?, routing: RoutingContext) {
    val trainer = controller ?: throw TrainingHttp.unavailable("Training")
    // The value is trimmed, so a blank or whitespace-only value counts as absent and yields the
    // schema.
    val example = routing.call.request.queryParameters["example"]?.trim()?.takeIf { it.isNotEmpty() }
    if (example == null) {
        // Without ?example the schema document itself is returned.
        routing.call.respondText(trainer.schemaJson(), ContentType("application", "schema+json"), HttpStatusCode.OK)
        return
    }
    // A null from exampleJson becomes a non-retryable 404, and the echoed name is cut to 64
    // characters.
    val body = trainer.exampleJson(example)
        ?: throw TrainingException(
            code = "example_not_found",
            message = "no spec example named '${example.take(64)}'",
            hint = "omit ?example for the schema; the examples are listed in docs/TRAINING_SPEC.md",
            retryable = false,
            status = HttpStatusCode.NotFound.value,
        )
    routing.call.respondText(body, ContentType.Application.Json, HttpStatusCode.OK)
}
