package com.seldaro.ai.training.inference

/**
 * File-private, so no other file can reference this TAG.
 */
private const val TAG = "LlamaServerSidecar"
