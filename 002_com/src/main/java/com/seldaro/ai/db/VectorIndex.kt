package com.seldaro.ai.db

/**
 * This constant is private, so no other file can see it.
 */
private const val TAG = "VectorIndex"
