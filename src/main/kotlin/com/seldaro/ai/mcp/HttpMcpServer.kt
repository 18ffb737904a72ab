package com.seldaro.ai.mcp

import com.seldaro.ai.server.LocalServerPorts
import com.seldaro.ai.agent.McpClientCredentialStore
import com.seldaro.ai.agent.Principal
import com.seldaro.ai.agent.ToolCatalog
import com.seldaro.ai.agent.ToolSurfaceId
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.installInboundHostGuard
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationStopped
import io.ktor.server.application.ServerReady
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.modelcontextprotocol.kotlin.sdk.server.StdioServerTransport
import io.modelcontextprotocol.kotlin.sdk.server.mcp
import kotlinx.coroutines.runBlocking
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/** Internal MCP resource server. Binds to localhost only, requires Bearer auth. */
class HttpMcpServer(
    toolDispatcher: ToolDispatcher,
    promptRegistry: PromptRegistry,
    resourceProvider: McpResourceProvider,
    private val resourceCatalog: McpResourceCatalog,
    private val mcpMetrics: McpMetrics,
    credentialStorage: CredentialStorage,
    private val mcpCredentials: McpClientCredentialStore = McpClientCredentialStore(
        credentialStorage,
        { System.currentTimeMillis() }
    ),
    private val port: Int = LocalServerPorts.mcp(),
    private val sessionRegistry: McpSessionRegistry? = null,
    /** Supplies the MCP protocol version advertised to clients (Server-MCP-Version header). */
    private val protocolVersionProvider: () -> McpProtocolVersion = { McpProtocolVersion.DEFAULT },
    private val toolCatalog: () -> ToolCatalog? = { null },
) {
    // The state fields are volatile because they are written by start/stop and read from request
    // coroutines on other threads.
    @Volatile
    var isRunning: Boolean = false
        private set

    @Volatile
    var errorMessage: String? = null
        private set

    @Volatile
    var resolvedPort: Int? = null
        private set

    @Volatile
    private var startedAt: Long = 0

    // Per-IP fixed-window rate limiter: 120 requests per minute per IP.
    private data class RateLimitWindow(val windowStart: Long, val count: Int)
    private val requestWindows = ConcurrentHashMap<String, RateLimitWindow>()

    /**
     * Returns true if [remoteAddress] has exceeded 120 requests in the current 60-second window.
     * Uses a fixed-window counter keyed by IP. The window is reset when its start is more than
     * 60 seconds ago, so a burst can briefly exceed the limit at window boundaries.
     */
    private fun isRateLimited(remoteAddress: String): Boolean {
        val now = System.currentTimeMillis()
        var limited = false
        /**
         * ConcurrentHashMap.compute runs the lambda atomically per IP, so concurrent requests from
         * one address cannot both read the same count. A limited request leaves the window
         * unchanged: the 121st call inside 60s is refused, and the first call at or after
         * windowStart + 60000 ms starts a new window with count 1.
         */
        requestWindows.compute(remoteAddress) { _, existing ->
            if (existing == null || now - existing.windowStart >= 60_000L) {
                RateLimitWindow(windowStart = now, count = 1)
            } else if (existing.count >= 120) {
                limited = true
                existing
            } else {
                existing.copy(count = existing.count + 1)
            }
        }
        return limited
    }

    // Caps the MCP catalogue refresh to once per 30s.
    @Volatile
    private var lastCatalogueRefreshMs: Long = 0

    /**
     * Refresh the static MCP catalogue at most once per [CATALOGUE_REFRESH_INTERVAL_MS].
     * Called from the auth interceptor when an SSE stream is opened with GET /.
     */
    private suspend fun maybeRefreshCatalogue() {
        val now = System.currentTimeMillis()
        // The timestamp is recorded before the refresh runs, so a failed refresh also waits out
        // the 30s interval. The initial value of 0 lets the first call through.
        if (now - lastCatalogueRefreshMs < CATALOGUE_REFRESH_INTERVAL_MS) return
        lastCatalogueRefreshMs = now
        try {
            seldaroMcpServer.refreshCatalog("connection opened")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            System.err.println("[HttpMcpServer] catalogue refresh failed: ${e.message}")
        }
    }

    /** Guess a client identifier from the User-Agent header so sessions group sanely per connecting
     *  tool; 'unknown' is a valid answer. */
    private fun clientIdFromUserAgent(userAgent: String?): String {
        val ua = userAgent?.lowercase() ?: return "unknown"
        return when {
            // Order matters: the Claude Code variants must be tested before the plain "claude"
            // check, or they would be reported as claude-desktop.
            ua.contains("claude-code") || ua.contains("claude_code") || ua.contains("claudecode") -> "claude-code"
            ua.contains("claude") -> "claude-desktop"
            ua.contains("cursor")   -> "cursor"
            ua.contains("zed")      -> "zed"
            ua.contains("windsurf") -> "windsurf"
            ua.contains("cline")    -> "cline"
            else                    -> "unknown"
        }
    }

    private val seldaroMcpServer = SeldaroMcpServer(
        toolDispatcher = toolDispatcher,
        resourceProvider = resourceProvider,
        promptRegistry = promptRegistry,
        resourceCatalog = resourceCatalog,
        toolCatalog = toolCatalog,
    )

    /**
     * Check whether [port] is available to bind by trying to open a ServerSocket.
     * Returns true if the port is free. Closes the socket immediately after checking.
     */
    private fun isPortBindable(port: Int): Boolean {
        return try {
            java.net.ServerSocket().use { sock ->
                sock.reuseAddress = false
                sock.bind(java.net.InetSocketAddress("127.0.0.1", port))
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    @Volatile
    private var httpServer: io.ktor.server.engine.EmbeddedServer<*, *>? = null

    /**
     * Start the MCP SSE server in an embedded CIO HTTP server on [port].
     *
     * Binds explicitly to 127.0.0.1 (not 0.0.0.0) so the MCP server is only
     * reachable from localhost.
     *
     * A fixed port is probed with a [java.net.ServerSocket] before binding, and
     * the `ServerReady` event is awaited after `start(wait = false)` (bounded by a
     * timeout) so a bind conflict is reported instead of passing as a successful
     * startup.
     */
    fun start() {
        // A repeated start while running is a no-op. After a failed start isRunning is false, so
        // start can be retried.
        if (isRunning) return
        errorMessage = null

        // Pre-flight: check if the port is actually available before creating
        // the Ktor engine. Port 0 means "OS picks any available port", in
        // that case we can't pre-check availability — but fixed ports must be
        // bindable.
        if (port != 0) {
            // Port 0 is skipped here because the OS picks the port. The real port is read from the
            // engine once bound.
            val portAvailable = isPortBindable(port)
            if (!portAvailable) {
                val msg = "MCP server failed to bind port $port (already in use?)"
                System.err.println("[HttpMcpServer] ERROR: $msg")
                errorMessage = msg
                isRunning = false
                return
            }
        }

        // Completed true by ServerReady or false by ApplicationStopped. The isCompleted guards
        // make only the first event count.
        val ready = kotlinx.coroutines.CompletableDeferred<Boolean>()
        try {
            val srv = embeddedServer(
                CIO,
                port = port,
                host = "127.0.0.1"  // LOCALHOST ONLY
            ) {
                monitor.subscribe(ServerReady) { if (!ready.isCompleted) ready.complete(true) }
                monitor.subscribe(ApplicationStopped) { if (!ready.isCompleted) ready.complete(false) }
                installInboundHostGuard("HttpMcpServer")
                install(io.ktor.server.sse.SSE)
                // Explicit CORS allowlist for localhost origins instead of anyHost().
                install(io.ktor.server.plugins.cors.routing.CORS) {
                    allowMethod(HttpMethod.Options)
                    allowMethod(HttpMethod.Post)
                    allowMethod(HttpMethod.Get)
                    allowHeader(HttpHeaders.Authorization)
                    allowHeader(HttpHeaders.ContentType)
                    allowHost("localhost", schemes = listOf("http", "https"))
                    allowHost("127.0.0.1", schemes = listOf("http", "https"))
                    allowHost("0.0.0.0", schemes = listOf("http"))
                }

                // Rate limiting, bearer auth and session tracking run in a
                // Plugins-phase interceptor so they gate every route.
                intercept(io.ktor.server.application.ApplicationCallPipeline.Plugins) {
                    // Health and version probes skip rate limiting and auth.
                    val path = call.request.path()
                    // Exact path match. Only these two probes are public; /metrics still goes
                    // through auth.
                    if (path == "/health" || path == "/v1/version") return@intercept

                    val remoteAddress = call.request.local.remoteHost

                    // Rate limiting runs before auth, so requests with bad or missing tokens still
                    // count against the IP's 120-per-minute budget.
                    if (isRateLimited(remoteAddress)) {
                        call.response.status(HttpStatusCode.TooManyRequests)
                        call.respond("Rate limit exceeded. Maximum 120 requests per minute.")
                        finish()
                        return@intercept
                    }

                    // Migration runs on every gated request, before the registered list is read.
                    mcpCredentials.migrateLegacyToken()
                    // 503 (not 401): no credential has been provisioned yet.
                    val registered = mcpCredentials.list()
                    if (registered.isEmpty()) {
                        call.response.headers.append(
                            HttpHeaders.WWWAuthenticate,
                            "Bearer realm=\"orbit-assist\""
                        )
                        call.response.status(HttpStatusCode.ServiceUnavailable)
                        call.respond("MCP bearer token not yet provisioned")
                        finish()
                        return@intercept
                    }
                    val authHeader = call.request.headers[HttpHeaders.Authorization]
                    // A missing header becomes an empty token rather than null. removePrefix is
                    // case-sensitive, so only the exact "Bearer " prefix is stripped.
                    val token = authHeader?.removePrefix("Bearer ")?.trim() ?: ""
                    val credential = mcpCredentials.verify(token, ToolSurfaceId.MCP_HTTP)
                    if (credential == null) {
                        call.response.headers.append(
                            HttpHeaders.WWWAuthenticate,
                            "Bearer realm=\"orbit-assist\""
                        )
                        call.response.status(HttpStatusCode.Unauthorized)
                        call.respond("Invalid or missing bearer token")
                        finish()
                        return@intercept
                    }
                    // The mcp block below reads this attribute to derive the client policy and
                    // principal for the connection.
                    call.attributes.put(McpConnectionCredentialKey, credential)

                    // Refresh the catalogue only when an SSE stream is opened (GET /).
                    if (call.request.httpMethod == HttpMethod.Get && path == MCP_CONNECT_PATH) {
                        maybeRefreshCatalogue()
                    }

                    // Session tracking; only runs when a registry is wired in.
                    val reg = sessionRegistry
                    if (reg != null) {
                        val userAgent = call.request.headers[HttpHeaders.UserAgent]
                        // Honour an explicit client id header when given, otherwise
                        // fall back to a UA-derived identifier so sessions group sanely
                        // per connecting tool.
                        val clientId = call.request.headers["X-Mcp-Client-Id"]
                            ?.lowercase()?.take(64)?.takeIf { it.isNotBlank() }
                            ?: clientIdFromUserAgent(userAgent)
                        // Session id: custom header first, then the spec header (or the
                        // sessionId query parameter when that header is absent). The last
                        // argument flags an id that came only from the spec header or query.
                        val customHeader = call.request.headers["X-Mcp-Session-Id"]?.trim()?.takeIf { it.isNotBlank() }
                        val specHeader = (call.request.headers["Mcp-Session-Id"] ?: call.request.queryParameters["sessionId"])
                            ?.trim()?.takeIf { it.isNotBlank() }
                        val sessionId = customHeader ?: specHeader
                        // Example: only Mcp-Session-Id: abc is sent, so sessionId is "abc" and
                        // specOnly is true. If X-Mcp-Session-Id is also present, it wins and
                        // specOnly is false.
                        val specOnly = customHeader == null && specHeader != null
                        val record = reg.touch(clientId, sessionId, userAgent, specOnly)
                        // Echo the id so the client's SDK picks it up opaquely.
                        call.response.headers.append("X-Mcp-Session-Id", record.id)
                        call.response.headers.append("X-Mcp-Client-Id", record.clientId)
                    }
                }

                routing {
                    // Plain HTTP health endpoint
                                    get("/health") {
                                        // Reports 0 before the server has finished binding, since
                                        // startedAt is still 0.
                                        val uptimeMs = if (startedAt > 0) System.currentTimeMillis() - startedAt else 0L
                                        // Advertise the MCP protocol version picked by the core.
                                        call.response.headers.append(
                                            "Server-MCP-Version",
                                            protocolVersionProvider().wire
                                        )
                                        // The port and uptime are emitted as JSON strings, not
                                        // numbers. The configured port is shown until the resolved
                                        // one is known.
                                        call.respondText(
                                            """{"status":"ok","server":"orbit-assist","port":"${resolvedPort ?: port}","uptime_ms":"$uptimeMs"}""",
                                            io.ktor.http.ContentType.Application.Json
                                        )
                                    }
                    
                                    // Metrics snapshot as JSON
                                    get("/metrics") {
                                        call.respondText(mcpMetrics.snapshotJson(), io.ktor.http.ContentType.Application.Json)
                                    }
                    
                                    // MCP version advert: an unauthenticated probe (the auth gate above
                                    // skips /v1/version) that reports the protocol picked by the core, plus
                                    // the names of all supported versions.
                                    get("/v1/version") {
                                        val picked = protocolVersionProvider()
                                        // The supported list carries enum names, while "version"
                                        // and the header carry the wire form.
                                        val supported = McpProtocolVersion.entries.joinToString(",") { "\"${it.name}\"" }
                                        call.response.headers.append("Server-MCP-Version", picked.wire)
                                        call.respondText(
                                            """{"version":"${picked.wire}","name":"${picked.name}","supported":[$supported]}""",
                                            io.ktor.http.ContentType.Application.Json
                                        )
                                    }
                    
                                    // MCP SSE transport, mounted at the root path
                                    mcp {
                                        val credential = call.attributes.getOrNull(McpConnectionCredentialKey)
                                        val headerClientId = call.request.headers["X-Mcp-Client-Id"]
                                        // The policy id comes from the credential and the raw
                                        // header, not from the lowercased session clientId
                                        // computed in the interceptor.
                                        val declaredClientId = clientIdForPolicy(credential, headerClientId)
                                        val clientPolicy = mcpClientToolPolicyFor(declaredClientId)
                                        if (clientPolicy !is McpClientToolPolicy.Unrestricted) {
                                            System.err.println("[HttpMcpServer] client '$declaredClientId' connected under a restricted read-only tool profile")
                                        }
                                        val principal: Principal? = credential?.toPrincipal(ToolSurfaceId.MCP_HTTP)
                                        seldaroMcpServer.build(clientPolicy, declaredClientId, principal)
                                    }
                }
            }

            // Populate the static MCP catalogue once before the HTTP listener starts;
            // maybeRefreshCatalogue() only fires on SSE GET /. Failures are ignored.
            runCatching { kotlinx.coroutines.runBlocking { seldaroMcpServer.refreshCatalog("server start") } }

            srv.start(wait = false)
            // Assigned before readiness is known so the failure path and stop() can shut down the
            // half-started engine.
            httpServer = srv

            // Wait for ServerReady or ApplicationStopped (bind failure), bounded by 10s.
            val bound = kotlinx.coroutines.runBlocking {
                // A timeout is treated the same as ApplicationStopped: not bound.
                kotlinx.coroutines.withTimeoutOrNull(10_000) { ready.await() } ?: false
            }
            if (bound) {
                startedAt = System.currentTimeMillis()
                // With port 0 this reports the OS-chosen port. It falls back to the configured
                // port when no connector is reported.
                resolvedPort = kotlinx.coroutines.runBlocking {
                    srv.engine.resolvedConnectors().firstOrNull()?.port
                } ?: port
                isRunning = true
            } else {
                // errorMessage was cleared at the start of start(), so this is normally the
                // fallback text.
                val msg = errorMessage ?: "MCP server failed to bind port $port within 10s (already in use?)"
                System.err.println("[HttpMcpServer] ERROR: $msg")
                errorMessage = msg
                isRunning = false
                // Short grace and timeout because the server never served traffic. Stop failures
                // are ignored so the state below is still reset.
                runCatching { srv.stop(100, 500) }
                httpServer = null
            }
        } catch (e: Exception) {
            val msg = "Failed to start: ${e.message}"
            System.err.println("[HttpMcpServer] ERROR: $msg")
            errorMessage = msg
            isRunning = false
        }
    }

    fun stop() {
        // Up to 1s grace and 5s hard timeout. Rate-limit windows are cleared so a restart begins
        // with fresh per-IP counts.
        httpServer?.stop(1000, 5000)
        httpServer = null
        isRunning = false
        resolvedPort = null
        requestWindows.clear()
    }

    /**
     * Stop and immediately restart the server.
     */
    fun restart() {
        stop()
        start()
    }

    /**
     * Run the MCP server over stdio transport.
     */
    fun runStdio(clientId: String? = null) {
        val policy = mcpClientToolPolicyFor(clientId)
        // Build the server with a refreshed catalogue before connecting.
        val server = runBlocking {
            // The stdio path refreshes the catalogue on every call and builds without a principal,
            // unlike the HTTP path.
            seldaroMcpServer.buildRefreshed(policy, clientId)
        }
        // Stdout carries the protocol stream, which is why diagnostics in this class go to
        // System.err.
        val transport = StdioServerTransport(
            System.`in`.asSource().buffered(),
            System.out.asSink().buffered(),
        )
        runBlocking {
            server.connect(transport)
        }
    }

    private companion object {
        /**
         * Must match the root path where mcp {} is mounted, or the SSE-open refresh in the
         * interceptor never fires.
         */
        const val MCP_CONNECT_PATH = "/"
        const val CATALOGUE_REFRESH_INTERVAL_MS = 30_000L
    }
}
