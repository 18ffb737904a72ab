/*
 * Lists every configured remote target concurrently, one async listing per target, and returns the
 * listings in configured order once all have finished.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.training.TrainingTarget
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun SeldaroLocalLlmProvider.listRemoteTargets(
    configured: List<TrainingTarget>,
    path: SeldaroLocalLlmProvider.RemotePath,
): List<SeldaroLocalLlmProvider.TargetListing> =
    coroutineScope {
        // If any listing throws, coroutineScope cancels the remaining ones and rethrows, so no
        // partial list is returned.
        configured
            .map { target -> async { listTarget(path, target) } }
            .awaitAll()
    }
