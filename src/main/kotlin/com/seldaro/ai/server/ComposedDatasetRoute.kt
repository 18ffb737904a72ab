/*
 * Handles a compose request by reading the body as a JSON object within the byte cap from the
 * limits and decoding it as a compose request. It checks the request's own validation, composes
 * the dataset, and sends the resulting dataset info.
 */
package com.seldaro.ai.server

import com.seldaro.ai.training.ComposeDatasetRequest
import com.seldaro.ai.training.DatasetInfo
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext

/**
 * Composes a new dataset from the request body. Answers with the status from
 * [createdOrOk], depending on whether the resulting id was already known.
 */
internal suspend fun TrainingController.respondComposedDataset(
    ctx: RoutingContext,
    limits: TrainingRouteLimits,
) {
    val compose = decodeTrainingBody(
        ComposeDatasetRequest.serializer(),
        ctx.call.readJsonObject(limits.jsonBodyCapBytes),
        "compose",
    )
    // A validation message becomes a non-retryable 422 carrying that message, and nothing is
    // composed in that case.
    compose.validationError()?.let { message ->
        throw TrainingException(
            code = "dataset_invalid",
            message = message,
            hint = "name at least one source: concat (ds-… ids) and/or feedback {model, format}",
            retryable = false,
            status = HttpStatusCode.UnprocessableEntity.value,
        )
    }
    // The snapshot is taken before composeDataset so that createdOrOk can tell whether the
    // resulting id already existed.
    val before = knownDatasetIds()
    val dataset = composeDataset(compose)
    ctx.call.respondTraining(createdOrOk(before, dataset.id), DatasetInfo.serializer(), dataset)
}
