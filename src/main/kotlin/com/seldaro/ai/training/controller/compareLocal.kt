/*
 * Builds a new JobFactory over the engine on every call and starts a compare job with the fixed
 * label "api".
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.training.CompareRequest
import com.seldaro.ai.training.StartResult

internal suspend fun compareLocal(it: JobEngine, request: CompareRequest): StartResult =
    JobFactory(it).compare(request, "api")
