package com.seldaro.ai.training.controller

import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.remote.RemoteTrainingController

/** Remote mode: delegates to [RemoteTrainingController]. */
internal suspend fun setupRuntimeRemote(
    remote: RemoteTrainingController,
    profile: String,
    buildLlamaCpp: Boolean,
): StartResult = remote.setupRuntime(profile, buildLlamaCpp)
