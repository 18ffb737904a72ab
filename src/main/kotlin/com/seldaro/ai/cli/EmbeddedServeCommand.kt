package com.seldaro.ai.cli

import com.seldaro.ai.agent.McpClientCredentialStore
import com.seldaro.ai.mcp.HttpMcpServer
import com.seldaro.ai.platform.ServerHealthRegistry
import com.seldaro.ai.platform.ServerState
import com.seldaro.ai.server.LocalApiServer
import com.seldaro.ai.server.LocalServerPorts
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.selects.select
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Starts both lanes, listens until a termination request, then stops both and
 * emits the final summary.
 *
 * `serve` rolls the Local API back on an MCP bind failure and reports a mapped
 * bind failure naming the likely port owner. Stopping is shared by every exit
 * path; on every path the shutdown waiter is cancelled, the signal handler is
 * marked finished, and [signal] is closed.
 *
 * [beforeReady] runs after both lanes are bound and announced but before readiness
 * is declared. It races the stop waiter: a stop that arrives first cancels it and
 * is a graceful serve stop; a failure stops both lanes, naming the step in the error.
 */
internal suspend fun serveRuntime(
    localApi: ServeLane,
    mcp: ServeLane,
    credentialClientIds: () -> List<String>,
    emit: suspend (JsonElement) -> Unit,
    progress: (String) -> Unit,
    signal: StopSignal = DrainStopSignal(),
    beforeReady: suspend () -> Unit = {},
): JsonElement {
    // Both lanes show Starting before either binds. A health reader therefore never sees one lane
    // idle while the other is starting.
    localApi.markStarting()
    mcp.markStarting()

    val la = localApi.start()
    if (!la.ok) {
        val error = la.error ?: "The Local API server did not start."
        localApi.markFailed(error)
        // The raw la.error is passed here, not the fallback above. When it is null, bindFailure
        // writes its own message naming the lane and the port. The fallback text only goes to the
        // health registry.
        throw CliFailure(bindFailure(localApi.name, la.port, la.error))
    }
    // Running is set only after a successful bind. On failure the lane goes straight from Starting
    // to Failed.
    localApi.markRunning()

    val m = mcp.start()
    if (!m.ok) {
        val error = m.error ?: "The MCP server did not start."
        mcp.markFailed(error)
        // Rollback: the Local API is already bound, so it is stopped before the MCP failure is
        // raised. Otherwise it would stay listening with nothing to stop it.
        localApi.stop()
        localApi.markFailed("Rolled back because the MCP server failed to start.")
        throw CliFailure(bindFailure(mcp.name, m.port, m.error))
    }
    mcp.markRunning()

    return coroutineScope {
        // UNDISPATCHED: the stop waiter starts waiting before anything else runs.
        val stopRequest = async(start = CoroutineStart.UNDISPATCHED) { signal.awaitStop() }

        // The flag makes stopBoth idempotent. The Failed branch stops the lanes and then throws,
        // and the catch below calls stopBoth again; the second call must not stop either server
        // twice.
        var serversStopped = false
        fun stopBoth() {
            if (serversStopped) return
            serversStopped = true
            // Lanes are stopped in the reverse of their start order: MCP first, then the Local
            // API.
            mcp.stop()
            localApi.stop()
        }

        try {
            announceListening(la.port, m.port, credentialClientIds, emit, progress)

            // The hook runs after the listening announcement, so clients already know the ports
            // while it runs.
            when (val outcome = runBeforeReady(beforeReady, stopRequest)) {
                PreReady.Completed -> {
                    progress("[serve] ready — Ctrl-C to stop")
                    emit(portsPayload("ready", la.port, m.port))
                    // Readiness is declared; this suspends until a termination request arrives.
                    stopRequest.await()
                }
                // A stop arrived first: no ready line and no ready event, straight
                // to the shutdown below.
                PreReady.Interrupted -> Unit
                is PreReady.Failed -> {
                    // Readiness is not declared; stop both lanes and report the failed step.
                    stopBoth()
                    // Fallback chain: the cause's message, then its class name (null for anonymous
                    // classes), then a fixed text.
                    val reason = outcome.cause.message ?: outcome.cause::class.simpleName ?: "unknown failure"
                    mcp.markFailed("Stopped because serve's pre-ready step failed: $reason")
                    localApi.markFailed("Stopped because serve's pre-ready step failed: $reason")
                    // A CliFailure thrown by the hook keeps its own error. Any other throwable is
                    // wrapped so that the message names the pre-ready step.
                    throw outcome.cause as? CliFailure ?: CliFailure(preReadyFailure(reason))
                }
            }
            stopBoth()
            progress("[serve] stopped")
            // This payload is the value of coroutineScope and so of serveRuntime. The stopped
            // summary is returned rather than emitted.
            portsPayload("stopped", la.port, m.port)
        } catch (error: Throwable) {
            // Idempotent: if both servers are already stopped, this does nothing.
            // runCatching keeps a failing stop from masking `error`.
            runCatching { stopBoth() }
            throw error
        } finally {
            // On the Failed path and on the error path the stop waiter is still pending. This
            // scope waits for its children, so without this cancel it would never return.
            stopRequest.cancel()
            // The handler is reported finished before the signal is closed, on every exit path.
            signal.handlerFinished()
            signal.close()
        }
    }
}

/**
 * The `seldaro serve` body over the embedded runtime: starts the Local API
 * and the MCP server and keeps both accepting until the operator stops
 * them, then emits the final summary.
 */
internal suspend fun serve(scope: EmbeddedCommandScope, beforeReady: suspend () -> Unit = {}): JsonElement {
    val graph = scope.graph
    val localApiServer = graph.get<LocalApiServer>()
    val mcpServer = graph.get<HttpMcpServer>()
    val health = graph.get<ServerHealthRegistry>()
    val credentials = graph.get<McpClientCredentialStore>()
    return serveRuntime(
        localApi = localApiLane(localApiServer, health),
        mcp = mcpLane(mcpServer, health),
        credentialClientIds = { credentialClientIds(credentials) },
        emit = { scope.event(it) },
        progress = { scope.progress(it) },
        beforeReady = beforeReady,
    )
}

/**
 * The lanes are bound; say so on both channels, and name the credentialed
 * clients.
 */
private suspend fun announceListening(
    localApiPort: Int,
    mcpPort: Int,
    credentialClientIds: () -> List<String>,
    emit: suspend (JsonElement) -> Unit,
    progress: (String) -> Unit,
) {
    // A failure to read the credential store does not stop the servers; both
    // channels report the store as unreadable rather than empty.
    val ids = runCatching(credentialClientIds)
    progress("[serve] Local API on http://127.0.0.1:$localApiPort and MCP on http://127.0.0.1:$mcpPort")
    progress(
        ids.fold(
            onSuccess = { list ->
                if (list.isEmpty()) {
                    "[serve] no MCP client credentials on file yet — a client mints " +
                        "its own with GET http://127.0.0.1:$localApiPort/v1/mcp/credential" +
                        "?client_id=<id>"
                } else {
                    "[serve] MCP client credentials on file for: ${list.joinToString(", ")}"
                }
            },
            onFailure = {
                "[serve] could not read the MCP credential store: " + (it.message ?: "unknown failure")
            },
        ),
    )
    emit(
        buildJsonObject {
            put("state", "listening")
            put("localApi", localApiPort)
            put("mcp", mcpPort)
            // `null` means the store could not be read — not "empty".
            if (ids.isSuccess) {
                // getOrThrow cannot throw here because isSuccess was checked. An empty list is
                // written as [], which is distinct from null.
                putJsonArray("credential_client_ids") { ids.getOrThrow().forEach { add(it) } }
            } else {
                put("credential_client_ids", JsonNull)
            }
        },
    )
}

/**
 * Runs [beforeReady] inside a child scope racing the stop waiter, so a hung hook
 * cannot block a stop. First outcome wins; on a stop the hook is cancelled and
 * joined. Cancellation of this scope itself is re-thrown, not reported as a
 * hook failure.
 */
private suspend fun runBeforeReady(
    beforeReady: suspend () -> Unit,
    stopRequest: Deferred<Unit>,
): PreReady =
    coroutineScope {
        val hook =
            async {
                try {
                    beforeReady()
                    // Null marks success. Any returned throwable is the hook's failure, so the
                    // hook never throws out of this async.
                    null
                } catch (error: CancellationException) {
                    // A stop winning the race cancels this task from outside; that
                    // is the stop case, not a hook failure. Anything else is a
                    // cancellation that came from inside the hook.
                    if (!isActive) throw error
                    // The scope is still active, so the hook cancelled itself. That cancellation
                    // is returned as a failure and is not treated as a stop.
                    error
                } catch (error: Throwable) {
                    error
                }
            }
        select {
            // Whichever of the hook or the stop waiter completes first decides the outcome. The
            // other branch is never taken.
            hook.onAwait { failure -> if (failure == null) PreReady.Completed else PreReady.Failed(failure) }
            stopRequest.onAwait {
                // Cancel and join before reporting the stop, so no hook outlives it.
                hook.cancelAndJoin()
                PreReady.Interrupted
            }
        }
    }

/** The state event carrying both lane ports. */
private fun portsPayload(
    state: String,
    localApiPort: Int,
    mcpPort: Int,
): JsonObject = buildJsonObject {
    put("state", state)
    put("localApi", localApiPort)
    put("mcp", mcpPort)
}

/** Maps a bind failure to a CliError that names the likely port owner and the override. */
private fun bindFailure(
    lane: String,
    port: Int,
    error: String?,
): CliError =
    CliError(
        "internal",
        error ?: "The $lane server did not start on port $port.",
        "Port $port is most likely held by the running desktop app or another " +
            "`seldaro serve`, which already serves the local runtime there — check " +
            "with `seldaro status`, stop it, or pick free ports with SELDARO_LOCAL_API_PORT / SELDARO_MCP_PORT.",
    )

/** The failure raised when the pre-ready hook throws — naming the step, nothing half-alive. */
private fun preReadyFailure(reason: String): CliError =
    CliError(
        "internal",
        "serve's pre-ready step failed: $reason",
        "Both servers were stopped, so nothing is left listening. Fix the cause " +
            "named above and run `seldaro serve` again.",
    )

/** The credential store's distinct, sorted client ids — the serve announcement names them. */
internal fun credentialClientIds(store: McpClientCredentialStore): List<String> =
    store.list().map { it.clientId }.distinct().sorted()

/** The Local API lane as [serveRuntime] drives it. */
internal fun localApiLane(
    server: LocalApiServer,
    health: ServerHealthRegistry,
): ServeLane =
    ServeLane(
        name = "localApi",
        start = {
            val started = server.start()
            ServeStart(started && server.errorMessage == null, server.errorMessage, server.resolvedPort ?: LocalServerPorts.localApi())
        },
        stop = { server.stop() },
        markStarting = { health.updateLocalApi(ServerState.Starting) },
        markRunning = { health.updateLocalApi(ServerState.Running) },
        markFailed = { message -> health.updateLocalApi(ServerState.Failed, message) },
    )

/**
 * The MCP lane as [serveRuntime] drives it. The bound MCP port is recorded once
 * the server runs, and the record is cleared before the server stops.
 */
internal fun mcpLane(
    server: HttpMcpServer,
    health: ServerHealthRegistry,
): ServeLane =
    ServeLane(
        name = "mcp",
        start = {
            server.start()
            val running = server.isRunning && server.errorMessage == null
            if (running) LocalServerPorts.recordBoundMcpPort(server.resolvedPort)
            ServeStart(running, server.errorMessage, server.resolvedPort ?: LocalServerPorts.mcp())
        },
        stop = {
            LocalServerPorts.recordBoundMcpPort(null)
            server.stop()
        },
        markStarting = { health.updateMcp(ServerState.Starting) },
        markRunning = { health.updateMcp(ServerState.Running) },
        markFailed = { message -> health.updateMcp(ServerState.Failed, message) },
    )
