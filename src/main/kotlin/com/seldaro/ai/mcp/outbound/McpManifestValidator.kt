package com.seldaro.ai.mcp.outbound

import com.seldaro.ai.agent.ProviderOrigin

/**
 * Pure admission checks for [McpServerManifest]. It enforces the namespace rule, self-connection
 * guards, secure transport for remote hosts, and catches obvious shell one-liners.
 *
 * This validator catches only the structurally wrong (shell wrappers, self-loops, malformed
 * namespaces), not "is this command permitted".
 */
class McpManifestValidator(
    /** Loopback ports this app's own local MCP server listens on, for the self-connection guard. */
    private val selfMcpPorts: Set<Int>,
    /** The reserved key of the client's own MCP entry, for the self-connection guard. */
    private val selfClientEntryKey: String = "seldaro-ai",
) {
    /** All detected problems with [manifest]; an empty list means it is admissible. */
    fun validate(manifest: McpServerManifest): List<McpManifestRejection> {
        // Every failed check is collected rather than stopping at the first, so a caller sees all
        // reasons at once.
        val problems = mutableListOf<McpManifestRejection>()
        if (!McpNamespace.isValid(manifest.namespace)) {
            problems += McpManifestRejection.BadNamespace(manifest.namespace)
        }
        when (val transport = manifest.transport) {
            is McpTransportSpec.Http -> problems += validateHttp(transport.url, manifest)
            is McpTransportSpec.Stdio -> problems += validateStdio(transport, manifest)
        }
        return problems
    }

    private fun validateHttp(url: String, manifest: McpServerManifest): List<McpManifestRejection> {
        val problems = mutableListOf<McpManifestRejection>()
        val parsed = parseHttpUrl(url)
        if (parsed == null) {
            problems += McpManifestRejection.UnsupportedScheme(url)
            // Without a parsed URL the host and port checks cannot run, so this is the only
            // rejection reported.
            return problems
        }
        // A null port never matches selfMcpPorts, so a loopback URL with no explicit port passes
        // the self-port check.
        val (isHttps, host, port) = parsed

        // A loopback URL aimed at our own local MCP server would route the manager back into itself.
        if (isLoopback(host) && port != null && port in selfMcpPorts) {
            problems += McpManifestRejection.SelfConnection(url)
        }
        // A server keyed under the client's own reserved entry is likewise self-referential.
        if (manifest.id == selfClientEntryKey || manifest.namespace == selfClientEntryKey) {
            // Both self-connection checks can fire, so one manifest may carry two SelfConnection
            // entries for the same URL.
            problems += McpManifestRejection.SelfConnection(url)
        }
        // Cleartext to a non-loopback host would leak auth tokens and conversation context.
        if (!isHttps && !isLoopback(host)) {
            problems += McpManifestRejection.InsecureTransport(url)
        }
        return problems
    }

    private fun validateStdio(
        transport: McpTransportSpec.Stdio,
        manifest: McpServerManifest,
    ): List<McpManifestRejection> {
        val problems = mutableListOf<McpManifestRejection>()
        if (transport.command.isBlank()) {
            problems += McpManifestRejection.EmptyCommand("A stdio server needs a command.")
            // A blank command returns here, so the one-liner check never runs on it.
            return problems
        }
        // Only imported (discovered) entries are presumed hostile; the app's own built-ins are trusted.
        if (manifest.origin == ProviderOrigin.DISCOVERED && looksLikeShellOneLiner(transport)) {
            problems += McpManifestRejection.ShellOneLiner(transport.command)
        }
        return problems
    }

    private fun looksLikeShellOneLiner(transport: McpTransportSpec.Stdio): Boolean {
        val command = transport.command.trim()
        // Strips a directory with either separator: "/bin/bash" gives "bash" and
        // "C:\Windows\cmd.exe" gives "cmd.exe".
        val base = command.substringAfterLast('/').substringAfterLast('\\')
        if (base in SHELLS) {
            // `sh -c '...'` / `bash -lc ...` / `cmd /c ...` is the canonical one-liner injection shape.
            return transport.args.any { it == "-c" || it == "-lc" || it == "/c" || it == "/C" }
        }
        // An honestly single-binary command never carries shell metacharacters.
        return command.any { it in SHELL_METACHARACTERS }
    }

    private companion object {
        val SHELLS = setOf(
            "sh", "bash", "zsh", "fish", "dash", "cmd", "cmd.exe", "powershell", "pwsh",
        )
        val SHELL_METACHARACTERS = setOf(';', '|', '&', '`', '$', '>', '<', '\n')
    }
}
