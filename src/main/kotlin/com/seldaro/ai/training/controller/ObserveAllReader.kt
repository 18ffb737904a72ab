/*
 * Returns the list that the controller's reader gives from all(jobId) for one job, fetched again
 * on every invocation.
 */
package com.seldaro.ai.training.controller

import kotlinx.serialization.json.JsonObject

private class ObserveAllReader(
    private val controller: DesktopTrainingController,
    private val jobId: String
) {

    suspend operator fun invoke(): List<JsonObject> =
        controller.reader.all(jobId)
}
