package com.seldaro.ai.training.controller

import com.seldaro.ai.training.ResumeOverrides
import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.remote.RemoteTrainingController

/** Remote mode: delegates to [RemoteTrainingController]. */
internal suspend fun resumeRemote(
    remote: RemoteTrainingController,
    jobId: String,
    overrides: ResumeOverrides,
): StartResult = remote.resume(jobId, overrides)
