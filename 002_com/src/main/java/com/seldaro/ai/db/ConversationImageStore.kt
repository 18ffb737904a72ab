package com.seldaro.ai.db

/**
 * Private to this file, so other files can declare their own TAG without clashing.
 */
private const val TAG = "ConversationImageStore"
