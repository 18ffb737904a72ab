package com.seldaro.ai.agent

/** Version of the run checkpoint format. */
const val CHECKPOINT_VERSION = 1
