package com.seldaro.ai.training.controller

import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.remote.RemoteTrainingController

/** Remote mode: delegates to [RemoteTrainingController]. */
internal suspend fun retryRegistrationRemote(remote: RemoteTrainingController, jobId: String): JobState =
    remote.retryRegistration(jobId)
