/*
 * Opens an MCP client session to the server a manifest describes, over either a spawned child
 * process's stdio or an HTTP transport. connect builds a fresh Client and picks a branch by the
 * manifest's transport spec. Each branch resolves secret references, builds a transport, connects,
 * and hands the client plus the resource it owns (child process or HttpClient) to
 * DesktopMcpClientSession. If connecting fails, that resource is released and the error rethrown,
 * and runCatching turns it into a failed Result.
 */
package com.seldaro.ai.mcp.outbound

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.client.StdioClientTransport
import io.modelcontextprotocol.kotlin.sdk.client.mcpSseTransport
import io.modelcontextprotocol.kotlin.sdk.client.mcpStreamableHttpTransport
import io.modelcontextprotocol.kotlin.sdk.shared.Transport
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered

/**
 * Desktop (JVM) factory for MCP client sessions. Supports stdio via [McpChildProcessHost]
 * and HTTP/SSE + streamable-HTTP via the KMP SDK's client transports.
 */
internal class DesktopMcpClientSessionFactory(
    private val deps: McpClientDeps,
) : McpClientSessionFactory {

    /**
     * Each call makes its own Client, so sessions share no client state.
     */
    override suspend fun connect(manifest: McpServerManifest): Result<McpClientSession> = runCatching {
        val client = Client(Implementation(name = CLIENT_NAME, version = CLIENT_VERSION))
        when (val spec = manifest.transport) {
            is McpTransportSpec.Stdio -> connectStdio(manifest, spec, client)
            is McpTransportSpec.Http -> connectHttp(manifest, spec, client)
        }
    }

    private suspend fun connectStdio(
        manifest: McpServerManifest,
        spec: McpTransportSpec.Stdio,
        client: Client,
    ): McpClientSession {
        // Secret refs that resolve to null are dropped rather than failing the connect; entries
        // are keyed by ref.name, so a duplicate name keeps the last resolved value.
        val secrets = spec.secretEnv.mapNotNull { ref ->
            deps.secretResolver.resolve(ref)?.let { ref.name to it }
        }.toMap()

        val child: McpChildProcess = McpChildProcessHost.start(manifest.id, spec, secrets)
        val transport = StdioClientTransport(
            input = child.process.inputStream.asSource().buffered(),
            output = child.process.outputStream.asSink().buffered(),
        )
        try {
            client.connect(transport)
            return DesktopMcpClientSession(manifest.id, client, child = child, http = null)
        } catch (t: Throwable) {
            // Stop the child process if connecting fails.
            child.stop()
            throw t
        }
    }

    private suspend fun connectHttp(
        manifest: McpServerManifest,
        spec: McpTransportSpec.Http,
        client: Client,
    ): McpClientSession {
        val headers = spec.headers
        val secrets = spec.secretHeaders.mapNotNull { ref ->
            deps.secretResolver.resolve(ref)?.let { ref.name to it }
        }.toMap()
        // On a clash the secret wins: headers {A=1} plus secrets {A=2} gives A=2.
        val resolvedHeaders = headers + secrets
        val http: HttpClient = outboundHttpClient(deps)
        val transport: Transport = when (spec.kind) {
            McpTransportKind.SSE -> http.mcpSseTransport(spec.url) {
                resolvedHeaders.forEach { (k, v) -> header(k, v) }
            }
            McpTransportKind.STREAMABLE_HTTP -> http.mcpStreamableHttpTransport(spec.url) {
                resolvedHeaders.forEach { (k, v) -> header(k, v) }
            }
            // Throws IllegalStateException, which connect returns as a failed Result.
            McpTransportKind.STDIO -> error("Http spec cannot carry STDIO")
        }
        try {
            client.connect(transport)
            return DesktopMcpClientSession(manifest.id, client, child = null, http = http)
        } catch (t: Throwable) {
            // The HttpClient is closed only when connecting fails; on success the session receives
            // it.
            http.close()
            throw t
        }
    }

    private companion object {
        const val CLIENT_NAME = "seldaro-ai"
        const val CLIENT_VERSION = "1.0.0"
    }
}
