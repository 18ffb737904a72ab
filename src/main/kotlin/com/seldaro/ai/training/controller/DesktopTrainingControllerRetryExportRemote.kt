package com.seldaro.ai.training.controller

import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.remote.RemoteTrainingController

/** Remote mode: delegates to [RemoteTrainingController]. */
internal suspend fun retryExportRemote(remote: RemoteTrainingController, jobId: String): StartResult =
    remote.retryExport(jobId)
