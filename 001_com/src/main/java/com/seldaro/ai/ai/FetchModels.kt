/*
 * Lists the remote models that the path's client serves for the given training target.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.training.TrainingTarget
import com.seldaro.ai.training.remote.RemoteModel

suspend fun fetchModels(path: SeldaroLocalLlmProvider.RemotePath, target: TrainingTarget): List<RemoteModel> =
    path.clientFor(target).models()
