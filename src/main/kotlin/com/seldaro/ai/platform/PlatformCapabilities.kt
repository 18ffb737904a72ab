package com.seldaro.ai.platform

/**
 * Capability flags describing what a platform supports.
 */
data class PlatformCapabilities(
    val hasInferenceEngine: Boolean,
    val hasMcpServer: Boolean,
    val hasLocalApiServer: Boolean,
    val canPickLocalDirectory: Boolean,
    val hasExternalFileDrop: Boolean,
    val canSpawnProcesses: Boolean,
    val hasWebView: Boolean,
    val platformId: String,
    val commandKeyLabel: String? = null,
    val canTrainLocally: Boolean = false
) {
    /**
     * Per-platform presets. All four leave commandKeyLabel at its null default and set
     * canTrainLocally to false.
     */
    companion object {
        /**
         * Only preset with inference, the MCP server, the local API, process spawning and external
         * file drop all enabled.
         */
        val Desktop: PlatformCapabilities = PlatformCapabilities(
            hasInferenceEngine = true,
            hasMcpServer = true,
            hasLocalApiServer = true,
            canPickLocalDirectory = true,
            hasExternalFileDrop = true,
            canSpawnProcesses = true,
            hasWebView = true,
            platformId = "desktop",
            canTrainLocally = false,
        )

        /**
         * Like Ios, it keeps directory picking but has no engine, servers or process spawning.
         */
        val Wasm: PlatformCapabilities = PlatformCapabilities(
            hasInferenceEngine = false,
            hasMcpServer = false,
            hasLocalApiServer = false,
            canPickLocalDirectory = true,
            hasExternalFileDrop = false,
            canSpawnProcesses = false,
            hasWebView = true,
            platformId = "wasmjs",
            canTrainLocally = false,
        )

        /**
         * Only preset with canPickLocalDirectory false. Every capability except hasWebView is off.
         */
        val Android: PlatformCapabilities = PlatformCapabilities(
            hasInferenceEngine = false,
            hasMcpServer = false,
            hasLocalApiServer = false,
            canPickLocalDirectory = false,
            hasExternalFileDrop = false,
            canSpawnProcesses = false,
            hasWebView = true,
            platformId = "android",
            canTrainLocally = false,
        )

        val Ios: PlatformCapabilities = PlatformCapabilities(
            hasInferenceEngine = false,
            hasMcpServer = false,
            hasLocalApiServer = false,
            canPickLocalDirectory = true,
            hasExternalFileDrop = false,
            canSpawnProcesses = false,
            hasWebView = true,
            platformId = "ios",
            canTrainLocally = false,
        )
    }
}
