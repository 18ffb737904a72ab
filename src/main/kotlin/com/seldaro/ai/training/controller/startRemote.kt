/*
 * Starts a training job by forwarding spec, idempotency key and submitter unchanged to a
 * RemoteTrainingController, returning its StartResult.
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.remote.RemoteTrainingController

public suspend fun startRemote(
    remote: RemoteTrainingController,
    specJson: String,
    idempotencyKey: String?,
    submittedBy: String,
): StartResult = remote.start(specJson, idempotencyKey, submittedBy)
