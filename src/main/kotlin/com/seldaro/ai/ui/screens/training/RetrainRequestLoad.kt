/*
 * Loads the job named by a RetrainFrom request from the host's controller and hands it to retrain
 * together with the request's modelId. A missing detail or a detail without a spec sets a
 * job_not_found failure in requestError. Any other exception, including a request that is not
 * RetrainFrom, sets requestError through failureOf, but cancellation is rethrown.
 */
package com.seldaro.ai.ui.screens.training

import androidx.compose.runtime.MutableState

import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.JobFailure
import com.seldaro.ai.training.TrainingJobDetail
import com.seldaro.ai.viewmodel.TrainingHost
import com.seldaro.ai.viewmodel.failureOf

import java.util.concurrent.CancellationException

public suspend fun loadRetrainSource(environment: TrainingEnvironment, host: TrainingHost, request: TrainingRequest, requestError: MutableState<JobFailure?>, wizard: MutableState<WizardLaunch?>) {
    // Catches failures like runCatching, but lets coroutine cancellation propagate.
    val result: Result<TrainingJobDetail?> = try {
        // A ClassCastException from this cast is caught below and becomes a failure.
        Result.success(environment.controllerFor(host).get((request as com.seldaro.ai.ui.screens.training.TrainingRequest.RetrainFrom).jobId))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
    result.onSuccess<TrainingJobDetail?>({ detail: TrainingJobDetail? ->
        if (detail?.spec == null) {
            // For jobId "j1", the message reads "The run j1 (or its spec) is not on " and then the
            // host label.
            requestError.value = FailureCodes.failure("job_not_found", "The run " + (request as com.seldaro.ai.ui.screens.training.TrainingRequest.RetrainFrom).jobId + " (or its spec) is not on " + environment.label(host) + ".")
        } else retrain(wizard, host, (detail as com.seldaro.ai.training.TrainingJobDetail), (request as com.seldaro.ai.ui.screens.training.TrainingRequest.RetrainFrom).modelId)
    }).onFailure({ it: Throwable ->
        requestError.value = failureOf(it)
    })
}
