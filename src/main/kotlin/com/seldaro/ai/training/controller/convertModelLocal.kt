/*
 * Starts a model conversion through a new JobFactory over the engine, passing the fixed label
 * "api".
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.training.ConvertModelRequest
import com.seldaro.ai.training.StartResult

internal suspend fun convertModelLocal(it: JobEngine, request: ConvertModelRequest): StartResult =
    JobFactory(it).convert(request, "api")
