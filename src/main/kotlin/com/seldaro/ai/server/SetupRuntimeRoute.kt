package com.seldaro.ai.server

import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.TrainingController
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext

/** POST handler: sets up the training runtime and responds 202 with the start result. */
internal suspend fun TrainingController.setupRuntimeRoute(
    post: RoutingContext,
    limits: TrainingRouteLimits,
) {
    // An empty request body is accepted here and passed to the decoder.
    val body =
        decodeTrainingBody(
            SetupBody.serializer(),
            readJsonObject(post.call, limits.jsonBodyCapBytes, allowEmpty = true),
            "runtime setup",
        )
    // A blank profile counts as no profile.
    val profile = body.profile?.trim()?.takeIf { it.isNotEmpty() }
    // profile is null when absent, empty or whitespace only; otherwise it is trimmed, so "  gpu "
    // is passed as "gpu".
    respondTraining(
        post.call,
        HttpStatusCode.Accepted,
        StartResult.serializer(),
        withUrls(setupRuntime(profile, body.buildLlamaCpp)),
    )
}
