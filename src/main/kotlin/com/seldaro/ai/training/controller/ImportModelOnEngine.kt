/*
 * Imports a model on a local engine by passing the request and the fixed string "api" to
 * JobFactory, then returns its start result.
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.training.ModelImportRequest
import com.seldaro.ai.training.StartResult

private class ImportModelOnEngine(
    private val request: ModelImportRequest
) {

    suspend operator fun invoke(it: JobEngine): StartResult =
        JobFactory(it).import(request, "api")
}
