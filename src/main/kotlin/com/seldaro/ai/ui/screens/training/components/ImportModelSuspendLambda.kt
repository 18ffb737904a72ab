/*
 * Runs a model import through the controller and reports the result by callback: success clears
 * busy and hands on the start result, while any other exception clears busy and reports a mapped
 * failure.
 */
package com.seldaro.ai.ui.screens.training.components

import com.seldaro.ai.training.JobFailure
import com.seldaro.ai.training.ModelImportRequest
import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.viewmodel.failureOf
import java.util.concurrent.CancellationException

internal suspend fun importModelAndReport(
    controller: TrainingController,
    request: ModelImportRequest,
    onStarted: (StartResult) -> Unit,
    setBusy: (Boolean) -> Unit,
    setFailure: (JobFailure?) -> Unit,
) {
    // Cancellation is rethrown; any other exception becomes a reported failure.
    val result = try {
        Result.success(controller.importModel(request))
    } catch (e: CancellationException) {
        // This catch must come before the generic one, since CancellationException is itself an
        // Exception and would otherwise be reported as an import failure.
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
    result
        .onSuccess { r -> setBusy(false); onStarted(r) }
        .onFailure { setBusy(false); setFailure(failureOf(it)) }
}
