package com.seldaro.ai.training.probe

/**
 * Raw host signals captured by the probe.
 */
data class HostHints(
    val platform: HostPlatform,
    val hostName: String?,
    val distro: String?,
    val osVersion: String?,
    val appleSilicon: Boolean?,
    val cpuBrand: String?,
    val memory: MemorySnapshot,
    val nvidia: List<NvidiaGpu>,
    val nvidiaSmi: String?,
    val nvidiaError: String?,
    val rocmAgents: List<String>?,
    /** True when the host is an NVIDIA Jetson board. */
    val jetson: Boolean,
    val longPathsEnabled: Boolean?,
    val memcgDelegated: Boolean?,
    val ciRunners: CiRunnerCount,
    val probedAtMillis: Long,
) {
    /** The driver version of the first NVIDIA GPU, when there is one. */
    val driverVersion: String? get() = nvidia.firstOrNull()?.driver

    /** macOS major version (e.g. 12 for "12.6"), when macOS reported one. */
    val macosMajor: Int?
        get() =
            if (platform.os == "macos") {
                // "12.6" gives 12 and "15" gives 15; a non-numeric leading part gives null.
                osVersion?.substringBefore('.')?.toIntOrNull()
            } else {
                // Null on other platforms even when osVersion is set.
                null
            }
}
