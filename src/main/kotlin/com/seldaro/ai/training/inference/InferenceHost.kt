package com.seldaro.ai.training.inference

import com.seldaro.ai.platform.DesktopOs

/**
 * The host the loader runs on: operating system and CPU architecture.
 */
data class InferenceHost(
    val os: DesktopOs,
    val arch: String,
) {
    /** True where kherud ships a native library for this host. */
    val hasKherudNative: Boolean get() = KherudArchList.hasNativeFor(os, arch)

    companion object {
        // A missing os.arch property yields an empty arch string rather than null.
        fun current(): InferenceHost =
            InferenceHost(DesktopOs.current(), System.getProperty("os.arch").orEmpty())
    }
}
