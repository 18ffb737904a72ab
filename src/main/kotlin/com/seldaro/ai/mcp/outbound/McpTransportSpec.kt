package com.seldaro.ai.mcp.outbound

import com.seldaro.ai.util.sha256Hex

/** Per-kind connection specification for an outbound MCP connection. */
sealed interface McpTransportSpec {
    /**
     * Stdio always reports STDIO, while Http takes its kind from the caller, so one HTTP shape can
     * serve several kinds.
     */
    val kind: McpTransportKind

    /** A child process spoken to over stdin/stdout. */
    data class Stdio(
        val command: String,
        val args: List<String> = emptyList(),
        /** Literal, non-secret environment overrides. */
        val env: Map<String, String> = emptyMap(),
        /** Secret-backed environment variables. */
        val secretEnv: List<McpSecretRef> = emptyList(),
        val workingDirectory: String? = null,
    ) : McpTransportSpec {
        /**
         * The fingerprint below joins its parts with NUL, so arguments "a","b" and "ab" hash
         * differently; a null working directory hashes the same as an empty one.
         */
        override val kind: McpTransportKind
            get() = McpTransportKind.STDIO

        /** SHA-256 fingerprint of the command, its arguments and the working directory. */
        val commandFingerprint: String
            get() = sha256Hex((listOf(command) + args + listOf(workingDirectory ?: "")).joinToString("\u0000"))
    }

    /** A remote MCP endpoint reached over HTTP. */
    data class Http(
        override val kind: McpTransportKind,
        val url: String,
        /** Literal, non-secret headers. */
        val headers: Map<String, String> = emptyMap(),
        /** Secret-backed headers (e.g. `Authorization`). */
        val secretHeaders: List<McpSecretRef> = emptyList(),
    ) : McpTransportSpec
}
