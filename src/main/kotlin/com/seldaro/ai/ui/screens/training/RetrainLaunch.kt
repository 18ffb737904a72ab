package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.training.TrainingJobDetail
import com.seldaro.ai.viewmodel.RetrainContext
import com.seldaro.ai.viewmodel.RetrainDrafts
import com.seldaro.ai.viewmodel.TrainingHost
import com.seldaro.ai.viewmodel.WizardStep
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * "Train again" — open the wizard pre-filled with a prior job's spec.
 *
 * The merged output model wins over the adapter output when both exist; the adapter is only
 * passed on when the job produced no merged model.
 */
object RetrainLaunch {

    /**
     * Build the prefill launch from [detail]. Null when the job detail carries no spec.
     */
    fun of(host: TrainingHost, detail: TrainingJobDetail, parentModelId: String?): WizardLaunch? {
        // Without a stored spec there is nothing to prefill, so no launch is offered.
        val spec = detail.spec ?: return null
        val jobId = detail.summary.id
        val outputs = detail.summary.outputModelIds
        // Outputs are recognised only by their id suffix; if several match, the first one in the
        // list is used.
        val mergedOut = outputs.firstOrNull { it.endsWith("__merged") }
        val adapterOut = outputs.firstOrNull { it.endsWith("__adapter") }
        // Anchor to the merged model when there is one; otherwise chain from the adapter.
        val draft =
            RetrainDrafts.fromParent(
                parentSpec = spec,
                parentJobId = jobId,
                parentModelId = parentModelId,
                mergedModelId = mergedOut,
                adapterModelId = if (mergedOut == null) adapterOut else null,
            )
        // Only the train input and the format of the stored dataset block carry over.
        val stored = spec["dataset"] as? JsonObject
        // If the dataset block is missing or is not an object, both trainInput and format stay
        // null; format is read only when it is a JSON primitive.
        return WizardLaunch(
            host = host,
            draft = draft,
            // Open at the dataset step.
            step = WizardStep.DATASET,
            retrain =
                RetrainContext(
                    parentJobId = jobId,
                    parentModelId = parentModelId,
                    originalTrain = stored?.get("train") as? JsonObject,
                    originalFormat = (stored?.get("format") as? JsonPrimitive)?.content,
                ),
        )
    }
}
