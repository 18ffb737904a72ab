package com.seldaro.ai.training.controller

import com.seldaro.ai.training.StartResult

/** In-process mode: provisions through a [JobFactory] over the given [JobEngine]. */
internal suspend fun setupRuntimeJobEngine(
    engine: JobEngine,
    profile: String,
    buildLlamaCpp: Boolean,
): StartResult = JobFactory(engine).provision(
    profile,
    buildLlamaCpp,
    "api",
)
