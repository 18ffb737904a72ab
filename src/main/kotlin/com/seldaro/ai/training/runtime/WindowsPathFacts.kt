package com.seldaro.ai.training.runtime

/** Windows path facts: whether long paths are enabled and the system drive, each null when unknown. */
data class WindowsPathFacts(val longPathsEnabled: Boolean?, val systemDrive: String?)
