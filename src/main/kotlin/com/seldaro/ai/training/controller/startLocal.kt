/*
 * Starts a local training job through a JobFactory wrapping the given engine, returning its
 * StartResult.
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.training.StartResult

public suspend fun startLocal(
    engine: JobEngine,
    specJson: String,
    idempotencyKey: String?,
    submittedBy: String,
): StartResult = JobFactory(engine).train(specJson, idempotencyKey, submittedBy)
