package com.seldaro.ai.training.runtime

/** Thrown when pin data is invalid. */
class PinsInvalidException(message: String, cause: Throwable? = null) : IllegalStateException(message, cause)
