package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.training.ConvertModelRequest
import com.seldaro.ai.training.TrainingController

/** Starts converting one record and opens the resulting job; reports no notice. */
internal suspend fun convertRecordModel(controller: TrainingController, record: LocalModelRecord): String? {
    val started = controller.convertModel(ConvertModelRequest(record.id))
    TrainingRequests.post(TrainingRequest.OpenJob(started.jobId))
    // Null means this action posts no notice; opening the job is its only feedback.
    return null
}
