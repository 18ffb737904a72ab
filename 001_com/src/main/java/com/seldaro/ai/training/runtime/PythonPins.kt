package com.seldaro.ai.training.runtime

import kotlinx.serialization.Serializable

/** The pinned Python version. */
@Serializable internal data class PythonPins(val version: String)
