/*
 * Registers a host file as a dataset from a size-capped JSON body. The path is validated, the
 * known dataset ids are snapshotted, the dataset is added, and the response status comes from
 * comparing the snapshot with the new id.
 */
package com.seldaro.ai.server

import com.seldaro.ai.training.DatasetInfo
import com.seldaro.ai.training.TrainingController
import io.ktor.server.routing.RoutingContext

/**
 * POST handler that registers a dataset from a file that already exists on the host.
 *
 * The JSON sibling of [uploadDataset]: the body is an [AddDatasetBody] naming a file, and a blank
 * `path` is rejected. An optional format hint is trimmed and dropped when empty. Responds with
 * the resulting [DatasetInfo], with the status chosen by [createdOrOk] from the datasets that
 * were known before the call.
 */
internal suspend fun TrainingController.addDataset(routing: RoutingContext, limits: TrainingRouteLimits) {
    val body = decodeTrainingBody(
        AddDatasetBody.serializer(),
        routing.call.readJsonObject(limits.jsonBodyCapBytes),
        "dataset",
    )
    if (body.path.isBlank()) throw TrainingHttp.invalid("'path' must name a file on this host")
    // Taken before addDatasetFromPath, since afterwards the new id would already be in the set.
    val preExisting = knownDatasetIds(this)
    // A hint of "  csv " is passed as "csv", and "   " is passed as null.
    val dataset = addDatasetFromPath(body.path, body.formatHint?.trim()?.takeIf { it.isNotEmpty() })
    respondTraining(routing.call, createdOrOk(preExisting, dataset.id), DatasetInfo.serializer(), dataset)
}
