package com.seldaro.ai

/**
 * Generated build identity: the user-visible version and the SDK version
 * of this build.
 */
object GeneratedBuildIdentity {
    /**
     * Const values are inlined into callers, so callers must be recompiled when these change.
     */
    const val VERSION_NAME = "1.6.5"
    const val SDK_VERSION = "3.0.7"

    /** True when the model list is refreshed dynamically,
     *  false for a fixed snapshot. */
    const val DYNAMIC_MODEL_CATALOG = false
}
