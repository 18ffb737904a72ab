package com.seldaro.ai.db

/**
 * File-private, so other files in this package can declare their own TAG without clashing.
 */
private val TAG = "FtsSetup"
