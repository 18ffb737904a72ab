/*
 * Sends the compare request unchanged to the remote controller and returns its StartResult; unlike
 * the local path, no "api" label is passed.
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.training.CompareRequest
import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.remote.RemoteTrainingController

internal suspend fun compareRemote(it: RemoteTrainingController, request: CompareRequest): StartResult = it.compare(request)
