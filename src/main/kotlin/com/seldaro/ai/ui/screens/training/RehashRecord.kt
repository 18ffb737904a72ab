package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.engine.registry.ImportProgress
import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.training.TrainingException

/** Forces a full content re-hash of the record and reports the result, or null
 * when the registry never reports completion. */
internal suspend fun rehashRecord(env: TrainingEnvironment, record: LocalModelRecord): String? {
    var message: String? = null
    // A Failed update throws out of collect, so no later progress is read.
    env.registry.rehash(record.id).collect { p ->
        when (p) {
            is ImportProgress.Done -> message = "Re-hashed ${p.record.displayName}."
            is ImportProgress.Failed -> throw TrainingException(p.code, p.message, p.hint)
            else -> {}
        }
    }
    // Stays null if the flow ends without Done; with several Done updates, the last one wins.
    return message
}
