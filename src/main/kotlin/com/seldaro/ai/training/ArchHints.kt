package com.seldaro.ai.training

/** Architecture shapes of a model. */
data class ArchHints(val hiddenSize: Int? = null, val numLayers: Int? = null, val vocabSize: Int? = null)
