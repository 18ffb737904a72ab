package com.seldaro.ai.training.controller

import com.seldaro.ai.training.JobState

/** In-process mode: runs through a [JobFactory] over the given [JobEngine]. */
internal suspend fun retryRegistrationJobEngine(engine: JobEngine, jobId: String): JobState =
    JobFactory(engine).retryRegistration(jobId)
