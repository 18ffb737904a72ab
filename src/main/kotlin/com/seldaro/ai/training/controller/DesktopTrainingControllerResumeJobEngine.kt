package com.seldaro.ai.training.controller

import com.seldaro.ai.training.ResumeOverrides
import com.seldaro.ai.training.StartResult

/** In-process mode: runs through a [JobFactory] over the given [JobEngine]. */
internal suspend fun resumeJobEngine(
    engine: JobEngine,
    jobId: String,
    overrides: ResumeOverrides,
): StartResult = JobFactory(engine).resume(jobId, overrides)
