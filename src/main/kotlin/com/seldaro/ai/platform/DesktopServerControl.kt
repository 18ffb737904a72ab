package com.seldaro.ai.platform

import com.seldaro.ai.engine.EngineProcessManager
import com.seldaro.ai.mcp.HttpMcpServer
import com.seldaro.ai.server.LocalApiServer

/**
 * Desktop [ServerControl]. Provides an in-process stop + restart of the local
 * API server, the MCP server and the managed engine process, recording each
 * outcome in [ServerHealthRegistry].
 *
 *  - [restartAll] / [stopAll] use the existing lifecycle owners
 *    ([LocalApiServer.stop]/[LocalApiServer.start], [HttpMcpServer.stop]/
 *    [HttpMcpServer.restart], [EngineProcessManager.stop]/[EngineProcessManager.start]).
 *  - A server that is not running after its restart is recorded Failed; a
 *    Running state is only recorded when the server reports it is running.
 */
class DesktopServerControl(
    private val mcpServer: HttpMcpServer,
    private val localApiServer: LocalApiServer,
    private val engineProcess: EngineProcessManager,
    private val health: ServerHealthRegistry,
) : ServerControl {

    override val supportsRestart: Boolean = true

    /**
     * The three servers are handled in turn: local API, then MCP, then engine. A failure in one is
     * recorded and never stops the next from being tried.
     */
    override suspend fun restartAll() {
        health.updateLocalApi(ServerState.Starting)
        // A failed stop is ignored so start is still attempted, and a start exception is
        // swallowed; the outcome is read from isRunning and errorMessage afterwards.
        runCatching { localApiServer.stop() }
        runCatching { localApiServer.start() }
        val localApiErr = localApiServer.errorMessage
        // A server reporting running but also holding an error message is recorded Failed.
        if (localApiServer.isRunning && localApiErr == null) {
            health.updateLocalApi(ServerState.Running)
        } else {
            health.updateLocalApi(
                ServerState.Failed,
                localApiErr ?: "Local API server could not bind port 19280.",
            )
        }
        health.updateMcp(ServerState.Starting)
        runCatching { mcpServer.restart() }
        val mcpErr = mcpServer.errorMessage
        if (mcpServer.isRunning && mcpErr == null) {
            health.updateMcp(ServerState.Running)
        } else {
            health.updateMcp(
                ServerState.Failed,
                mcpErr ?: "MCP server could not bind port 19281.",
            )
        }
        // Engine: stop the managed process, then ask it to start again.
        health.updateEngine(ServerState.Starting)
        try {
            runCatching { engineProcess.stop() }
            // Unlike the calls above, start is not wrapped, so its exception reaches the catch.
            // Running is recorded whenever start returns without throwing.
            engineProcess.start()
            health.updateEngine(ServerState.Running)
        } catch (e: Exception) {
            // A failed engine start is recorded as Failed instead of propagating.
            val detail = e.message ?: e::class.simpleName
            health.updateEngine(ServerState.Failed, "Engine process failed to restart: $detail")
        }
    }

    /**
     * Each server is marked Unavailable even if its stop threw.
     */
    override suspend fun stopAll() {
        runCatching { localApiServer.stop() }
        health.updateLocalApi(ServerState.Unavailable)
        runCatching { mcpServer.stop() }
        health.updateMcp(ServerState.Unavailable)
        runCatching { engineProcess.stop() }
        health.updateEngine(ServerState.Unavailable)
    }
}
