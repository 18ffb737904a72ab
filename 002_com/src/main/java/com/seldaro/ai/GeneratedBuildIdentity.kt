/*
 * Compile-time constants: version name, SDK version and a model-catalog flag.
 */
package com.seldaro.ai

internal object GeneratedBuildIdentity {
    const val VERSION_NAME = "1.6.4"
    const val SDK_VERSION = "3.0.6"
    const val DYNAMIC_MODEL_CATALOG = false
}
