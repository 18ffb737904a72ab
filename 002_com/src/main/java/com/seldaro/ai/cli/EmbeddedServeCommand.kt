package com.seldaro.ai.cli

import com.seldaro.ai.mcp.HttpMcpServer
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.ServerHealthRegistry
import com.seldaro.ai.platform.ServerState
import com.seldaro.ai.server.LocalApiServer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Starts the Local API lane, then the MCP lane, reporting each phase through the lane's
 * health callbacks. If the MCP lane fails, the already running Local API lane is stopped
 * and marked failed. Once both listen, a "listening" event is emitted and the call waits
 * on [signal]; after the stop arrives both lanes are stopped and a "stopped" result is
 * returned. The signal is always released and closed once the wait has begun.
 */
internal suspend fun serveRuntime(
    localApi: ServeLane,
    mcp: ServeLane,
    mcpBearer: String?,
    emit: suspend (JsonElement) -> Unit,
    progress: (String) -> Unit,
    signal: StopSignal = DrainStopSignal(),
): JsonElement {
    // Both lanes show Starting before either binds, so MCP reads Starting while the Local API is
    // still coming up.
    localApi.markStarting()
    mcp.markStarting()

    val la = localApi.start()
    if (!la.ok) {
        localApi.markFailed(la.error ?: "The Local API server did not start.")
        throw CliFailure(bindFailure(localApi.name, la.port, la.error))
    }
    localApi.markRunning()

    val m = mcp.start()
    if (!m.ok) {
        mcp.markFailed(m.error ?: "The MCP server did not start.")
        // Roll back the lane that did start.
        localApi.stop()
        localApi.markFailed("Rolled back because the MCP server failed to start.")
        throw CliFailure(bindFailure(mcp.name, m.port, m.error))
    }
    mcp.markRunning()

    progress(
        "[serve] Local API on http://127.0.0.1:${la.port} and MCP on http://127.0.0.1:${m.port} \u2014 Ctrl-C to stop"
    )
    emit(
        buildJsonObject {
            put("state", "listening")
            put("localApi", la.port)
            put("mcp", m.port)
            // The key is left out entirely, not written as null, when no token exists.
            if (mcpBearer != null) {
                put("mcpBearer", mcpBearer)
            }
        }
    )

    // The finally block runs even when a stop call throws or the wait is cancelled, so the signal
    // is always released and closed once the wait has begun.
    try {
        signal.awaitStop()
        // Lanes stop in the reverse of their start order, MCP first.
        mcp.stop()
        localApi.stop()
        progress("[serve] stopped")
        return buildJsonObject {
            put("state", "stopped")
            put("localApi", la.port)
            put("mcp", m.port)
        }
    } finally {
        signal.handlerFinished()
        signal.close()
    }
}

/**
 * `seldaro serve` — hosts the Local API (default port 19280) and the MCP server (default
 * port 19281) in-process and keeps them running until the stop signal arrives. Lane phases
 * are recorded in [ServerHealthRegistry]; the MCP bearer token, when one is stored and not
 * blank, is included in the listening event.
 */
internal suspend fun serve(scope: EmbeddedCommandScope): JsonElement {
    val graph = scope.graph
    val localApiServer = graph.scopeRegistry.rootScope.get<LocalApiServer>()
    val mcpServer = graph.scopeRegistry.rootScope.get<HttpMcpServer>()
    val health = graph.scopeRegistry.rootScope.get<ServerHealthRegistry>()
    // Any failure reading the stored token means no bearer rather than a failed serve. A blank
    // token is treated the same as none.
    val mcpBearer = runCatching { graph.scopeRegistry.rootScope.get<CredentialStorage>().mcpBearerToken }
        .getOrNull()
        ?.takeIf(String::isNotBlank)

    // Success needs both a true start() and no errorMessage. If no port was resolved, the default
    // 19280 stands in so failure text still names a port.
    val localApi = ServeLane(
        name = "localApi",
        start = {
            val started = localApiServer.start()
            ServeStart(
                started && localApiServer.errorMessage == null,
                localApiServer.errorMessage,
                localApiServer.resolvedPort ?: 19280,
            )
        },
        stop = { localApiServer.stop() },
        markStarting = { health.updateLocalApi(ServerState.Starting) },
        markRunning = { health.updateLocalApi(ServerState.Running) },
        markFailed = { message -> health.updateLocalApi(ServerState.Failed, message) },
    )
    // MCP success is read from isRunning, not from start()'s return. The unresolved port falls
    // back to 19281.
    val mcp = ServeLane(
        name = "mcp",
        start = {
            mcpServer.start()
            ServeStart(
                mcpServer.isRunning && mcpServer.errorMessage == null,
                mcpServer.errorMessage,
                mcpServer.resolvedPort ?: 19281,
            )
        },
        stop = { mcpServer.stop() },
        markStarting = { health.updateMcp(ServerState.Starting) },
        markRunning = { health.updateMcp(ServerState.Running) },
        markFailed = { message -> health.updateMcp(ServerState.Failed, message) },
    )
    return serveRuntime(localApi, mcp, mcpBearer, { scope.event(it) }, { scope.progress(it) })
}

private fun bindFailure(lane: String, port: Int, error: String?): CliError =
    CliError(
        category = "internal",
        message = error ?: "The $lane server did not start on port $port.",
        hint = "Port $port is most likely held by the running desktop app, which already serves " +
            "the local runtime there \u2014 check with `seldaro status`, or stop the app before " +
            "running `seldaro serve`.",
    )
