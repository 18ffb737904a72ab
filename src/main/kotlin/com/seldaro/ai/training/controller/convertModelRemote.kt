/*
 * Sends the conversion request unchanged to the remote controller and returns its StartResult; it
 * passes no label, unlike the local path.
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.training.ConvertModelRequest
import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.remote.RemoteTrainingController

internal suspend fun convertModelRemote(it: RemoteTrainingController, request: ConvertModelRequest): StartResult =
    it.convertModel(request)
