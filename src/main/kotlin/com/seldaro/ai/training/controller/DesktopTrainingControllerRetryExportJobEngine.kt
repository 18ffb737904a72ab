package com.seldaro.ai.training.controller

import com.seldaro.ai.training.StartResult

/** In-process mode: runs through a [JobFactory] over the given [JobEngine]. */
internal suspend fun retryExportJobEngine(engine: JobEngine, jobId: String): StartResult =
    JobFactory(engine).retryExport(jobId)
