package com.seldaro.ai.engine.inference

/** Model load failure carrying a structured error code and an optional hint. */
class ModelLoadException(
    val code: String,
    message: String,
    val hint: String? = null,
    cause: Throwable? = null,
) : Exception(message, cause)
