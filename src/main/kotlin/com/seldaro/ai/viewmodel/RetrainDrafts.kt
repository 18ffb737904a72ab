package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.spec.SpecLenses
import com.seldaro.ai.training.spec.TrainingSpecDraft
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object RetrainDrafts {

    /**
     * Prefill for a retrain Draft.
     *
     * @param mergedModelId when present, becomes the registry base model and the init adapter is
     *   dropped.
     * @param adapterModelId used as the registry init adapter when there is no merged model.
     * @param datasetId when present, replaces the train dataset; null keeps the parent's.
     * @param datasetFormat the format of [datasetId]; re-tags the dataset format when it differs,
     *   and a "preference" dataset switches the objective to DPO.
     */
    fun fromParent(
        parentSpec: JsonObject,
        parentJobId: String,
        parentModelId: String?,
        mergedModelId: String? = null,
        adapterModelId: String? = null,
        datasetId: String? = null,
        datasetFormat: String? = null,
    ): TrainingSpecDraft {
        var d = TrainingSpecDraft(parentSpec)
        val name = d.get(SpecLenses.NAME) ?: "retrain"
        d = d.with(SpecLenses.NAME, retrainName(name))
        // A merged model takes precedence, so adapterModelId is ignored when both are given.
        d = when {
            mergedModelId != null -> d
                .with(SpecLenses.BASE_MODEL,
                    JsonObject(mapOf("source" to JsonPrimitive("registry"), "id" to JsonPrimitive(mergedModelId))))
                .without(SpecLenses.INIT_ADAPTER.pointer)
            adapterModelId != null -> d.with(SpecLenses.INIT_ADAPTER,
                JsonObject(mapOf("source" to JsonPrimitive("registry"), "id" to JsonPrimitive(adapterModelId))))
            else -> d
        }
        if (datasetId != null) {
            d = d.with(SpecLenses.DATASET_TRAIN,
                JsonObject(mapOf("source" to JsonPrimitive("dataset"), "id" to JsonPrimitive(datasetId))))
            // The format is compared with the parent's. If it is already equal, the objective is
            // left as the parent set it, even for "preference".
            if (datasetFormat != null && datasetFormat != d.get(SpecLenses.DATASET_FORMAT)) {
                d = d.with(SpecLenses.DATASET_FORMAT, datasetFormat)
                if (datasetFormat == "preference") {
                    d = d.with(SpecLenses.OBJECTIVE, "dpo")
                }
            }
        }
        // Parent links are written last, replacing any values carried over from parentSpec.
        return d
            .with(SpecLenses.PARENT_JOB, parentJobId)
            .with(SpecLenses.PARENT_MODEL, parentModelId)
    }

    /** `<parent>-retrain`, not `-retrain-retrain`: trim a prior suffix and trailing separators
     *  before appending. */
    private fun retrainName(name: String): String {
        // Example: "chat-v2-retrain" becomes "chat-v2-retrain", not "chat-v2-retrain-retrain". The
        // 40-character cut can end on a separator, so trimming follows it. A name of only
        // separators falls back to "run".
        val base = name.removeSuffix("-retrain").take(40).trimEnd('.', '_', '-').ifEmpty { "run" }
        return "$base-retrain"
    }
}
