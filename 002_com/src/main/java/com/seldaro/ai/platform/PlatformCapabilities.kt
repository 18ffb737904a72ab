package com.seldaro.ai.platform

/**
 * Per-platform feature flags. UI components consult these to decide whether
 * to show or hide surface area (e.g. the "Start MCP" button on iOS).
 */
data class PlatformCapabilities(
    /** Whether the on-device LocalAI inference engine can be instantiated. */
    val hasInferenceEngine: Boolean,
    /** Whether the embedded MCP localhost HTTP server is available. */
    val hasMcpServer: Boolean,
    /** Whether the embedded Local API server is available. */
    val hasLocalApiServer: Boolean,
    /** Whether a native directory picker is available. */
    val canPickLocalDirectory: Boolean,
    /** Whether external apps can write files into our sandbox. */
    val hasExternalFileDrop: Boolean,
    /** Whether the platform supports off-process command execution. */
    val canSpawnProcesses: Boolean,
    /** Whether the platform supports rendering live HTML previews. */
    val hasWebView: Boolean,
    /** Platform identifier. */
    val platformId: String,
    /** Modifier label for keyboard shortcuts. */
    val commandKeyLabel: String? = null,
) {
    /**
     * Fixed presets, one per platform. None sets commandKeyLabel, so it stays null everywhere.
     */
    companion object {
        /**
         * Desktop is the only preset with every flag true, including the inference engine, both
         * servers and process spawning.
         */
        val Desktop = PlatformCapabilities(
            hasInferenceEngine = true,
            hasMcpServer = true,
            hasLocalApiServer = true,
            canPickLocalDirectory = true,
            hasExternalFileDrop = true,
            canSpawnProcesses = true,
            hasWebView = true,
            platformId = "desktop",
        )

        /**
         * Wasm keeps the directory picker and web view but has no servers, engine or process
         * spawning.
         */
        val Wasm = PlatformCapabilities(
            hasInferenceEngine = false,
            hasMcpServer = false,
            hasLocalApiServer = false,
            canPickLocalDirectory = true,
            hasExternalFileDrop = false,
            canSpawnProcesses = false,
            hasWebView = true,
            platformId = "wasmjs",
        )

        /**
         * Android is the only preset without a directory picker. Only hasWebView is true.
         */
        val Android = PlatformCapabilities(
            hasInferenceEngine = false,
            hasMcpServer = false,
            hasLocalApiServer = false,
            canPickLocalDirectory = false,
            hasExternalFileDrop = false,
            canSpawnProcesses = false,
            hasWebView = true,
            platformId = "android",
        )

        /**
         * Ios matches Wasm flag for flag. Only platformId differs.
         */
        val Ios = PlatformCapabilities(
            hasInferenceEngine = false,
            hasMcpServer = false,
            hasLocalApiServer = false,
            canPickLocalDirectory = true,
            hasExternalFileDrop = false,
            canSpawnProcesses = false,
            hasWebView = true,
            platformId = "ios",
        )
    }
}
