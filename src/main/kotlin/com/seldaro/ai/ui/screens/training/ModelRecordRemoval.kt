/*
 * Removes a model record through the controller, throws a TrainingException when the removal is
 * refused, then refreshes the registry before building a message based on the record's location.
 */
package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.engine.registry.ModelLocation
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException

/** Removes the record through the controller, refreshes the registry and returns the confirmation message. */
internal suspend fun removeRecord(controller: TrainingController, record: LocalModelRecord, env: TrainingEnvironment): String {
    val res = controller.removeModel(record.id)
    // A null code or message in the result falls back to fixed defaults.
    if (!res.removed) throw TrainingException(res.code ?: "model_in_use", res.message ?: "The model could not be removed.")
    env.registry.refresh()
    // Non-MANAGED records get a message saying their files were left in place.
    return if (record.location == ModelLocation.MANAGED) "Removed ${record.displayName}." else "Removed ${record.displayName} from the registry; its files were not touched."
}
