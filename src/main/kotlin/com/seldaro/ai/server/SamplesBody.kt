package com.seldaro.ai.server

import com.seldaro.ai.training.ModelTestSample
import kotlinx.serialization.Serializable

/** Request body carrying a list of model test samples. */
@Serializable
data class SamplesBody(val samples: List<ModelTestSample>)
