/*
 * Handles an inspection request by reading the body as a JSON object within the byte cap and
 * decoding it as an inspection request. It passes the request to inspectDataset and sends the
 * report with 200.
 */
package com.seldaro.ai.server

import com.seldaro.ai.training.DatasetReport
import com.seldaro.ai.training.InspectDatasetRequest
import com.seldaro.ai.training.TrainingController
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext

/**
 * Inspects the dataset named in the request body and answers with its report.
 */
internal suspend fun TrainingController.respondDatasetInspection(
    ctx: RoutingContext,
    limits: TrainingRouteLimits,
) {
    val dataset = decodeTrainingBody(
        InspectDatasetRequest.serializer(),
        ctx.call.readJsonObject(limits.jsonBodyCapBytes),
        "inspect",
    )
    ctx.call.respondTraining(HttpStatusCode.OK, DatasetReport.serializer(), inspectDataset(dataset))
}
