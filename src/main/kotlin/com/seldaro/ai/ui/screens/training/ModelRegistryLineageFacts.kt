package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.ui.screens.training.components.LineageFacts
import com.seldaro.ai.viewmodel.runCatchingCancellable

/** Gathers the lineage adornments for one record: the producing job's eval losses and the rated feedback count. */
internal suspend fun lineageFacts(controller: TrainingController, r: LocalModelRecord): LineageFacts {
    // A failed job lookup leaves both eval losses null instead of failing the whole gather;
    // records without lineage skip the lookup.
    val job = r.lineage?.jobId?.let { runCatchingCancellable { controller.get(it) }.getOrNull()?.summary }
    // Only rows with a verdict count; a failed call gives null, not zero.
    val fb = runCatchingCancellable { controller.feedback(r.id) }.getOrNull()
    return LineageFacts(
        evalLoss = job?.lastEvalLoss,
        baselineEvalLoss = job?.baselineEvalLoss,
        feedbackCount = fb?.count { it.verdict != null },
    )
}
