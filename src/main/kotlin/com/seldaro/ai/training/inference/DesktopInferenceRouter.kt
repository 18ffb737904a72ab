package com.seldaro.ai.training.inference

/**
 * Private to this file, so only declarations in this file can use it.
 */
private const val TAG = "InferenceRouter"
