package com.seldaro.ai.training.runtime

import kotlinx.serialization.Serializable

/** The pinned Python version. */
@Serializable data class PythonPins(val version: String)
