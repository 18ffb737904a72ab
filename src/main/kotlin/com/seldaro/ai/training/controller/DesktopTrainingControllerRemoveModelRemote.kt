package com.seldaro.ai.training.controller

import com.seldaro.ai.training.RemoveOutcome
import com.seldaro.ai.training.remote.RemoteTrainingController

/** Remote mode: delegates to [RemoteTrainingController]. */
internal suspend fun removeModelRemote(remote: RemoteTrainingController, modelId: String): RemoveOutcome =
    remote.removeModel(modelId)
