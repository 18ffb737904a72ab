package com.seldaro.ai.indexer

/**
 * File-private, so it cannot clash with other TAG constants.
 */
private const val TAG = "LearnFromPr"
