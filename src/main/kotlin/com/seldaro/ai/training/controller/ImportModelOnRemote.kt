/*
 * Imports a model on a remote training controller by forwarding the request unchanged. It mirrors
 * the local path, which hands the same request type to an engine's JobFactory.
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.training.ModelImportRequest
import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.remote.RemoteTrainingController

private class ImportModelOnRemote(
    private val request: ModelImportRequest
) {

    suspend operator fun invoke(it: RemoteTrainingController): StartResult =
        it.importModel(request)
}
