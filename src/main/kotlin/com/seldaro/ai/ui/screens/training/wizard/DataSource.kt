/*
 * Lists the training-data source choices with display labels, and picks the choice from the source
 * field of a train JSON object.
 */
package com.seldaro.ai.ui.screens.training.wizard

import kotlinx.serialization.json.JsonPrimitive

enum class DataSource(val label: String) {
    FILE("File"),
    REGISTERED("Registered dataset"),
    HUGGING_FACE("Hugging Face"),
    HOST_PATH("Path on the host"),
    ;

    companion object {
        /**
         * A missing, non-primitive or unrecognized source falls back to FILE, and so does "path".
         */
        fun of(train: kotlinx.serialization.json.JsonObject?): DataSource = when ((train?.get("source") as? JsonPrimitive)?.content) {
            "hf" -> HUGGING_FACE
            "dataset" -> REGISTERED
            "path" -> FILE
            else -> FILE
        }
    }
}
