/*
 * Closed set of reasons to refuse a manifest: each subtype keeps the offending value and builds
 * its user-facing message once, when it is constructed. Because the interface is sealed, a `when`
 * over it can cover every case without an else branch.
 */
package com.seldaro.ai.mcp.outbound

/**
 * Structural reasons to refuse a manifest, each with a message for the user.
 */
sealed interface McpManifestRejection {
    val message: String

    data class BadNamespace(val namespace: String) : McpManifestRejection {
        /**
         * The message shows the namespace pattern's own source text, so it stays in step if that
         * pattern changes.
         */
        override val message = "Namespace '$namespace' is not ${McpNamespace.PATTERN.pattern}."
    }

    data class SelfConnection(val url: String) : McpManifestRejection {
        override val message =
            "'$url' is this app's own MCP server. Connecting to ourselves fans our " +
                "own tools back in through the remote path, once per hop, forever."
    }

    /**
     * Plaintext HTTP to anything but loopback.
     */
    data class InsecureTransport(val url: String) : McpManifestRejection {
        override val message =
            "'$url' is plaintext HTTP to a non-loopback host. Tool arguments and " +
                "results would cross the network in the clear."
    }

    data class UnsupportedScheme(val url: String) : McpManifestRejection {
        override val message = "'$url' is not an http(s) URL."
    }

    /**
     * A shell one-liner adopted from another client's config.
     */
    data class ShellOneLiner(val command: String) : McpManifestRejection {
        override val message =
            "Refusing to run '$command' for a server adopted from another client's " +
                "config. A shell one-liner is arbitrary code with none of the " +
                "argument structure the consent fingerprint depends on."
    }

    data class EmptyCommand(val reason: String) : McpManifestRejection {
        /**
         * Unlike the other cases, the message here is whatever reason text the caller passes in,
         * unchanged.
         */
        override val message = reason
    }
}
