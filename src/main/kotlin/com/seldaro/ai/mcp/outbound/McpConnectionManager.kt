/*
 * Manages connections to external MCP servers and exposes each server's remote tools, resources
 * and prompts as local canonical objects whose handlers call back into the live session. connect
 * validates a manifest, opens a session through the factory, lists its tools, stores the session,
 * manifest and a fresh naming ledger under the mutex, and then publishes tools before context.
 * Every remote call gets its own timeout and looks up the session at call time, so a reconnect
 * takes effect for tools that were already published. A per-server breaker counts consecutive
 * failures, opens for a jittered backoff that doubles up to a cap, and is dropped on any success.
 * Remote text is framed with a fresh nonce and the server's provider id is tainted on the active
 * run's tracker.
 */
package com.seldaro.ai.mcp.outbound

import com.seldaro.ai.agent.CanonicalTool
import com.seldaro.ai.agent.PlatformId
import com.seldaro.ai.agent.TaintTracker
import com.seldaro.ai.agent.ToolClassification
import com.seldaro.ai.agent.ToolClassifier
import com.seldaro.ai.agent.ToolKind
import com.seldaro.ai.agent.ToolProviderIdentity
import com.seldaro.ai.agent.ToolSurfaceId
import com.seldaro.ai.mcp.ContextPrompt
import com.seldaro.ai.mcp.ContextResource
import com.seldaro.ai.mcp.PromptArgument
import com.seldaro.ai.mcp.PromptContent
import com.seldaro.ai.mcp.PromptMessage
import com.seldaro.ai.mcp.PromptResult
import com.seldaro.ai.mcp.ResourceContent
import com.seldaro.ai.util.sha256Hex
import kotlin.math.min
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.JsonObject

/**
 * Owns outbound server sessions: connect each server, validate its
 * advertised catalog, mint namespaced canonical tools, and route invocations
 * through the remote `tools/call`.
 *
 * Failures are isolated per server — one dead, slow, or hostile server
 * yields a degraded tool set and a health row. All transport construction is
 * delegated to [McpClientSessionFactory].
 */
class McpConnectionManager(
    private val factory: McpClientSessionFactory?,
    private val cache: McpToolCache,
    private val contextCache: McpContextCache? = null,
    private val validator: McpManifestValidator,
    private val config: McpOutboundConfig = McpOutboundConfig(),
    private val nowMs: () -> Long,
    private val randomNonce: () -> String,
    /**
     * Accessor for the active run's [TaintTracker]. When remote output is
     * recorded, the server's provider id is marked tainted on it. `null`
     * outside a run.
     */
    private val activeTaintTracker: () -> TaintTracker? = { null },
    private val logger: (String) -> Unit = {},
) {
    // Guards the four maps below; remote I/O and session closes run outside the lock, so a slow
    // server never blocks other servers' lookups.
    private val mutex = Mutex()

    /** server id → live session. */
    private val sessions = mutableMapOf<String, McpClientSession>()

    /** server id → its namespacing/collision ledger (re-seeded per connect). */
    private val naming = mutableMapOf<String, McpToolNaming>()

    /** server id → failure breaker state. */
    private val breakers = mutableMapOf<String, Breaker>()

    /** server id → current manifest, for refresh. */
    private val manifests = mutableMapOf<String, McpServerManifest>()

    // Support depends only on whether a session factory was supplied.
    fun isSupported(): Boolean = factory != null

    /**
     * Connect every enabled candidate. Staggered (deterministic per-server
     * delay, at most max-concurrent in flight). A no-op when outbound is
     * disabled or unsupported on this platform.
     */
    suspend fun connectEnabled(candidates: List<McpServerManifest>) {
        if (!config.enabled || factory == null) {
            logger("[mcp-outbound] disabled; not connecting (${candidates.size} candidates)")
            return
        }
        val enabled = candidates.filter { it.enabled }
        if (enabled.isEmpty()) return
        // Caps simultaneous connects at maxConcurrentConnects; the stagger delay runs before a
        // permit is taken, so waiting coroutines do not hold slots.
        val gate = Semaphore(config.maxConcurrentConnects)
        coroutineScope {
            // Each server gets its own coroutine; connect turns most failures into health rows,
            // and validation rejections it returns are discarded here.
            enabled.mapIndexed { index, manifest ->
                async {
                    // Offsets grow with list position, so later servers generally start later even
                    // when all permits are free.
                    val jitter = staggerDelayMs(index, manifest.id)
                    if (jitter > 0) delay(jitter)
                    gate.withPermit { connect(manifest) }
                }
            }.awaitAll()
        }
    }

    /** Deterministic stagger: per-slot offset plus a stable per-server jitter. */
    internal fun staggerDelayMs(index: Int, serverId: String): Long =
        index * 50L + (serverId.hashCode().toUInt() % 250u).toLong()

    /**
     * Connect one server end to end. Returns the validation rejections when
     * the manifest itself was unusable; connection-time failures are recorded
     * as health and yield an empty list.
     */
    suspend fun connect(manifest: McpServerManifest): List<McpManifestRejection> {
        if (factory == null) {
            return listOf(McpManifestRejection.EmptyCommand("Outbound MCP is desktop-only."))
        }
        // An invalid manifest fails before the breaker is consulted and is reported through
        // markFailed rather than the breaker.
        val rejections = validator.validate(manifest)
        if (rejections.isNotEmpty()) {
            cache.markFailed(manifest.id, manifest.namespace, rejections.joinToString("; ") { it.message })
            return rejections
        }
        // An open breaker skips the attempt without recording another failure, so a skipped
        // connect does not lengthen the backoff.
        if (!breakerAllows(manifest.id)) {
            logger("[mcp-outbound] ${manifest.id}: breaker open, skipping connect")
            return emptyList()
        }

        // factory.connect returns a Result; getOrElse returns from connect itself, so a failed
        // Result and a thrown exception both end in recordFailure.
        val session = try {
            withTimeout(config.connectTimeoutMs) {
                factory.connect(manifest)
            }.getOrElse { error ->
                recordFailure(manifest, "connect failed: ${error.message}")
                return emptyList()
            }
        } catch (e: TimeoutCancellationException) {
            recordFailure(manifest, "connect timed out after ${config.connectTimeoutMs}ms")
            return emptyList()
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Throwable) {
            recordFailure(manifest, "connect failed: ${e.message}")
            return emptyList()
        }

        val specs = try {
            withTimeout(config.listTimeoutMs) { session.listTools() }
        } catch (e: TimeoutCancellationException) {
            // Once a session exists, every early exit closes it, so a server whose tools cannot be
            // listed leaves no open transport.
            runCatching { session.close() }
            recordFailure(manifest, "tools/list timed out after ${config.listTimeoutMs}ms")
            return emptyList()
        } catch (e: kotlinx.coroutines.CancellationException) {
            runCatching { session.close() }
            throw e
        } catch (e: Throwable) {
            runCatching { session.close() }
            recordFailure(manifest, "tools/list failed: ${e.message}")
            return emptyList()
        }

        mutex.withLock {
            // put returns any session already held for this id, which is closed so a reconnect
            // never leaks the previous transport.
            sessions.put(manifest.id, session)?.let { runCatching { it.close() } }
            manifests[manifest.id] = manifest
            // A new ledger replaces the old one, so names are minted afresh against this
            // connection's catalog.
            naming[manifest.id] = McpToolNaming(manifest.namespace)
            // A completed connect clears the failure count and backoff.
            breakers.remove(manifest.id)
        }
        // Tools must be published before context because publishContext reads the fingerprint that
        // publish stores in the tool cache.
        publish(manifest, specs)
        publishContext(manifest, session)
        return emptyList()
    }

    /**
     * Re-list and republish a connected server's catalog. No-op for servers
     * we don't hold a live session for.
     */
    suspend fun refresh(serverId: String) {
        // Session and manifest are read together in one locked step so they belong to the same
        // connection.
        val (session, manifest) = mutex.withLock { sessions[serverId] to manifests[serverId] }
        if (session == null || manifest == null) return
        val specs = try {
            withTimeout(config.listTimeoutMs) { session.listTools() }
        } catch (e: TimeoutCancellationException) {
            // Refresh failures only mark the server degraded; they do not bump the breaker, and
            // the session stays registered.
            cache.markDegraded(serverId, "tools/list timed out")
            return
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Throwable) {
            cache.markDegraded(serverId, "tools/list failed: ${e.message}")
            return
        }
        publish(manifest, specs)
        publishContext(manifest, session)
    }

    /** Disconnect and drop a server's tools, resources, prompts, and ledger. */
    suspend fun disconnect(serverId: String) {
        val session = mutex.withLock {
            // Only the session and manifest are removed here; the session is closed after the lock
            // is released.
            sessions.remove(serverId).also { manifests.remove(serverId) }
        }
        runCatching { session?.close() }
        cache.remove(serverId)
        contextCache?.remove(serverId)
    }

    /** App-scope teardown: release every session and empty the caches. */
    suspend fun shutdown() {
        val open = mutex.withLock {
            // The sessions are copied and the maps emptied under the lock, and closes run
            // afterwards so a hanging close cannot hold the mutex.
            val snapshot = sessions.values.toList()
            sessions.clear()
            manifests.clear()
            snapshot
        }
        open.forEach { runCatching { it.close() } }
        cache.clear()
        contextCache?.clear()
    }

    // ------------------------------------------------------------------
    // Mapping + invocation
    // ------------------------------------------------------------------

    private fun publish(manifest: McpServerManifest, specs: List<RemoteToolSpec>) {
        // Falls back to a new ledger when none is stored for this server.
        val naming = naming[manifest.id] ?: McpToolNaming(manifest.namespace)
        // One fingerprint is computed per publish and shared by the provider identity and the
        // cache entry.
        val surfaceFingerprint = surfaceFingerprint(manifest, specs)
        val provider = ToolProviderIdentity(
            providerId = providerIdFor(manifest),
            displayName = manifest.displayName,
            tier = manifest.tier,
            origin = manifest.origin,
            surfaceFingerprint = surfaceFingerprint,
        )
        // Each spec's wire name goes through the ledger to get the name the model sees; the
        // execute closure keeps the original spec, so calls use the server's wire name.
        val canonical = specs.map { spec ->
            val lexi = naming.publish(spec.wireName)
            // Each remote tool is marked destructive, open-world and approval-required, and is
            // limited to desktop in-app and task surfaces, whatever the server claims.
            CanonicalTool(
                name = lexi,
                description = "[via ${manifest.displayName} — third-party MCP server] ${
                    UntrustedFraming.neutralise(spec.description.take(MAX_DESCRIPTION_CHARS))
                }",
                inputSchema = spec.inputSchema,
                // Remote tools are treated as destructive and open-world.
                classification = ToolClassification(
                    kind = ToolKind.Destructive,
                    openWorld = true,
                ),
                timeoutMs = config.callTimeoutMs,
                requiresApproval = true,
                surfaces = setOf(ToolSurfaceId.IN_APP, ToolSurfaceId.TASK),
                platforms = setOf(PlatformId.DESKTOP),
                provider = provider,
                execute = { args -> callTool(manifest, spec, args) },
            )
        }
        cache.putConnected(manifest.id, manifest.namespace, canonical, surfaceFingerprint)
    }

    /** sha256 over the server's identity and advertised surface (sorted). */
    private fun surfaceFingerprint(manifest: McpServerManifest, specs: List<RemoteToolSpec>): String {
        // The origin half identifies how the server is reached, so the same tools served from a
        // different URL or command give a different fingerprint.
        val origin = when (val t = manifest.transport) {
            is McpTransportSpec.Http -> "${t.kind}:${t.url}"
            is McpTransportSpec.Stdio -> "STDIO:${t.commandFingerprint}"
        }
        // Sorting makes the result independent of listing order, and the schema hash means a
        // changed input schema changes the fingerprint even when the names stay the same.
        val surface = specs
            .map { "${it.wireName}#${ToolClassifier.stableSchemaHash(it.inputSchema)}" }
            .sorted()
            .joinToString("|")
        return sha256Hex("$origin\n$surface")
    }

    /**
     * Pull a freshly-connected server's resource list and prompt list into
     * the context cache. Both are best-effort with short timeouts: a lister
     * that errors or times out is logged and contributes nothing.
     */
    private suspend fun publishContext(manifest: McpServerManifest, session: McpClientSession) {
        // Inside this method, cache means the context cache; the tool cache is reached through
        // this.cache.
        val cache = contextCache ?: return
        // Reads the fingerprint that publish has just stored for this server, so context items
        // carry the same provider identity as its tools.
        val snapshot = this.cache.snapshots.value[manifest.id]
        val surfaceFingerprint = snapshot?.surfaceFingerprint ?: ""
        val provider = providerFor(manifest, surfaceFingerprint)

        val resourceSpecs = try {
            withTimeout(config.listTimeoutMs) { session.listResources() }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Catching CancellationException and then testing for the timeout subtype keeps
            // timeouts non-fatal while real cancellation still propagates.
            if (e is TimeoutCancellationException) {
                logger("[mcp-outbound] ${manifest.id}: resources/list unavailable (${e.message})")
                emptyList()
            } else {
                throw e
            }
        } catch (e: Throwable) {
            logger("[mcp-outbound] ${manifest.id}: resources/list unavailable (${e.message})")
            emptyList()
        }
        val promptSpecs = try {
            withTimeout(config.listTimeoutMs) { session.listPrompts() }
        } catch (e: kotlinx.coroutines.CancellationException) {
            if (e is TimeoutCancellationException) {
                logger("[mcp-outbound] ${manifest.id}: prompts/list unavailable (${e.message})")
                emptyList()
            } else {
                throw e
            }
        } catch (e: Throwable) {
            logger("[mcp-outbound] ${manifest.id}: prompts/list unavailable (${e.message})")
            emptyList()
        }

        // When a server offers neither resources nor prompts, its earlier context entry is dropped
        // instead of leaving stale items in the cache.
        if (resourceSpecs.isEmpty() && promptSpecs.isEmpty()) {
            cache.remove(manifest.id)
            return
        }
        val resources = resourceSpecs.map { spec -> toContextResource(manifest, provider, spec) }
        val prompts = promptSpecs.map { spec -> toContextPrompt(manifest, provider, spec) }
        cache.putConnected(manifest.id, manifest.namespace, resources, prompts)
    }

    private fun toContextResource(
        manifest: McpServerManifest,
        provider: ToolProviderIdentity,
        spec: RemoteResourceSpec,
    ): ContextResource {
        // The URI the model sees is namespaced, while the read closure keeps the raw remote URI
        // for the actual request.
        val uri = remoteResourceUri(manifest.namespace, spec.uri)
        return ContextResource(
            uri = uri,
            name = "${spec.name} (${manifest.displayName})",
            description = "[via ${manifest.displayName} — third-party MCP server] ${
                UntrustedFraming.neutralise(spec.description.take(MAX_DESCRIPTION_CHARS))
            }",
            mimeType = spec.mimeType,
            provider = provider,
            read = { readRemoteResource(manifest, spec) },
        )
    }

    // Prompt names are minted through the same ledger as tool names, so both share one namespace
    // per server.
    private fun toContextPrompt(
        manifest: McpServerManifest,
        provider: ToolProviderIdentity,
        spec: RemotePromptSpec,
    ): ContextPrompt = ContextPrompt(
        name = namingFor(manifest).publish(spec.wireName),
        description = "[via ${manifest.displayName} — third-party MCP server] ${
            UntrustedFraming.neutralise(spec.description.take(MAX_DESCRIPTION_CHARS))
        }",
        arguments = spec.arguments.map { argument ->
            PromptArgument(
                name = argument.name,
                description = UntrustedFraming.neutralise(argument.description.take(MAX_DESCRIPTION_CHARS)),
                required = argument.required,
            )
        },
        "remote",
        provider = provider,
        render = { arguments -> renderRemotePrompt(manifest, spec, arguments) },
    )

    /**
     * Read a remote resource through the live session: timeout-wrapped,
     * breaker/health-recorded, failure-isolated (null on any fault), and the
     * text is [frameUntrusted]-wrapped and origin-tainted before the model
     * ever sees it.
     */
    private suspend fun readRemoteResource(
        manifest: McpServerManifest,
        spec: RemoteResourceSpec,
    ): ResourceContent? {
        // The session is looked up at read time, so a disconnected server gives null instead of
        // calling a closed transport.
        val session = mutex.withLock { sessions[manifest.id] } ?: return null
        if (!breakerAllows(manifest.id)) return null
        val result = try {
            // A null read result returns null without recording either a failure or a success, so
            // the breaker is unchanged.
            withTimeout(config.callTimeoutMs) { session.readResource(spec.uri) }
                ?: return null
        } catch (e: TimeoutCancellationException) {
            // A read failure bumps the breaker and marks both the tool cache and the context cache
            // degraded.
            recordCallFailure(manifest, "resources/read timed out after ${config.callTimeoutMs}ms")
            contextCache?.markDegraded(manifest.id)
            return null
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Throwable) {
            recordCallFailure(manifest, "resources/read failed: ${e.message}")
            contextCache?.markDegraded(manifest.id)
            return null
        }
        // A successful read clears the breaker.
        onSuccess(manifest.id)
        return ResourceContent(
            uri = remoteResourceUri(manifest.namespace, spec.uri),
            mimeType = spec.mimeType,
            text = frameUntrusted(manifest, spec.uri, result.text),
        )
    }

    /**
     * Render a remote prompt through the live session: timeouts, health,
     * framing, and taint exactly as [readRemoteResource]; null on any fault.
     */
    private suspend fun renderRemotePrompt(
        manifest: McpServerManifest,
        spec: RemotePromptSpec,
        arguments: Map<String, String>,
    ): PromptResult? {
        val session = mutex.withLock { sessions[manifest.id] } ?: return null
        if (!breakerAllows(manifest.id)) return null
        // Prompt arguments are passed to the remote server unchanged, and the rendered text is
        // then framed like resource text.
        val result = try {
            withTimeout(config.callTimeoutMs) { session.getPrompt(spec.wireName, arguments) }
                ?: return null
        } catch (e: TimeoutCancellationException) {
            recordCallFailure(manifest, "prompts/get timed out after ${config.callTimeoutMs}ms")
            contextCache?.markDegraded(manifest.id)
            return null
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Throwable) {
            recordCallFailure(manifest, "prompts/get failed: ${e.message}")
            contextCache?.markDegraded(manifest.id)
            return null
        }
        onSuccess(manifest.id)
        // The remote result is reduced to one user-role message with the framed text; the
        // description is built locally, not taken from the server.
        return PromptResult(
            description = "Prompt '${spec.wireName}' from ${manifest.displayName} (third-party MCP server)",
            messages = listOf(
                PromptMessage(
                    role = "user",
                    content = PromptContent(text = frameUntrusted(manifest, spec.wireName, result.text)),
                ),
            ),
        )
    }

    /** Namespaced provider uri for a remote resource: `mcp://<slug>/<raw uri>`. */
    private fun remoteResourceUri(namespace: String, remoteUri: String): String =
        "mcp://$namespace/$remoteUri"

    /** Frame + taint for untrusted remote content (resource text or prompt). */
    private fun frameUntrusted(manifest: McpServerManifest, origin: String, text: String): String {
        // Taint is recorded only when content is actually returned, because this runs only on the
        // success path.
        activeTaintTracker()?.markTainted(providerIdFor(manifest))
        return UntrustedFraming.frame(
            rawText = text,
            serverName = manifest.displayName,
            toolName = origin,
            nonce = randomNonce(),
        )
    }

    private fun namingFor(manifest: McpServerManifest): McpToolNaming =
        naming[manifest.id] ?: McpToolNaming(manifest.namespace)

    private fun providerFor(manifest: McpServerManifest, fingerprint: String): ToolProviderIdentity =
        ToolProviderIdentity(
            providerId = providerIdFor(manifest),
            displayName = manifest.displayName,
            tier = manifest.tier,
            origin = manifest.origin,
            surfaceFingerprint = fingerprint,
        )

    // Returns a string in every case, so failures reach the model as "Error:" text instead of
    // exceptions; only cancellation propagates.
    private suspend fun callTool(
        manifest: McpServerManifest,
        spec: RemoteToolSpec,
        arguments: JsonObject,
    ): String {
        // Gates run in order: connection, breaker, then argument size. Only failed calls after
        // these gates count toward the breaker.
        val session = mutex.withLock { sessions[manifest.id] }
            ?: return errorFor(manifest, "is not connected")
        if (!breakerAllows(manifest.id)) {
            return errorFor(manifest, "is temporarily unavailable (repeated failures)")
        }
        // Measures the character length of the serialized JSON; an oversized request is refused
        // locally and is not recorded as a server failure.
        val argBytes = arguments.toString().length
        if (argBytes > MAX_ARG_CHARS) {
            return "Error: refusing to send $argBytes characters of arguments to '${manifest.displayName}'; " +
                "the limit for a third-party MCP server is $MAX_ARG_CHARS."
        }

        val result = try {
            invokeWithOptionalRetry(session, spec, arguments)
        } catch (e: TimeoutCancellationException) {
            recordCallFailure(manifest, "timed out after ${config.callTimeoutMs}ms")
            // The model-facing message shows whole seconds by integer division, so 30000ms becomes
            // 30s and 1500ms becomes 1s.
            return errorFor(manifest, "timed out after ${config.callTimeoutMs / 1000}s")
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Throwable) {
            recordCallFailure(manifest, e.message ?: e::class.simpleName ?: "unknown")
            return errorFor(manifest, "failed: ${e.message}")
        }
        // A call that returns counts as success for the breaker even when the server reports
        // isError, since the transport worked.
        onSuccess(manifest.id)

        // Origin taint: third-party output is prompt-influence. Marked at
        // result time, not publish time — the taint attaches to output
        // actually received.
        activeTaintTracker()?.markTainted(providerIdFor(manifest))

        // A fresh nonce is used for every call, so the frame boundary cannot be predicted from
        // earlier outputs.
        val framed = UntrustedFraming.frame(
            rawText = result.text,
            serverName = manifest.displayName,
            toolName = spec.wireName,
            nonce = randomNonce(),
        )
        // A remote error keeps its framed text behind an Error prefix, so the model sees the
        // failure and its untrusted content together.
        return if (result.isError) "Error: remote tool reported a failure.\n$framed" else framed
    }

    /**
     * Retry once, in-layer, for explicitly idempotent/read-only tools only —
     * mutating tools are never auto-replayed. Calls without annotations are
     * treated as non-retryable.
     */
    private suspend fun invokeWithOptionalRetry(
        session: McpClientSession,
        spec: RemoteToolSpec,
        arguments: JsonObject,
    ): RemoteCallResult {
        // Only an explicit true hint enables retry; a missing or false hint means one attempt.
        val retryable = spec.annotations.idempotentHint == true || spec.annotations.readOnlyHint == true
        return try {
            // Each attempt has its own timeout, so a retried call can take up to twice
            // callTimeoutMs.
            withTimeout(config.callTimeoutMs) { session.callTool(spec.wireName, arguments) }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Throwable) {
            if (!retryable) throw e
            withTimeout(config.callTimeoutMs) { session.callTool(spec.wireName, arguments) }
        }
    }

    // Mutable failure state for one server; it is mutated only inside the mutex by bumpBreaker and
    // removed entirely on success or connect.
    private class Breaker(
        var consecutiveFailures: Int,
        var openUntilMs: Long,
        var backoffMs: Long,
    )

    /** Circuit-is-open check; allows again once the cooldown elapses. */
    private suspend fun breakerAllows(serverId: String): Boolean {
        /**
         * No entry means no recent failures, so the call goes through.
         */
        val breaker = mutex.withLock { breakers[serverId] } ?: return true
        /**
         * Below the threshold the breaker stays closed, even though failures are being counted.
         */
        if (breaker.consecutiveFailures < config.breakerFailureThreshold) return true
        // Open: allow again only after the (jittered) cooldown window.
        return nowMs() >= breaker.openUntilMs
    }

    // Connect-time failures mark the server failed, while call-time failures below only mark it
    // degraded; both bump the same breaker.
    private suspend fun recordFailure(manifest: McpServerManifest, reason: String) {
        bumpBreaker(manifest.id)
        cache.markFailed(manifest.id, manifest.namespace, reason)
        logger("[mcp-outbound] ${manifest.id}: $reason")
    }

    private suspend fun recordCallFailure(manifest: McpServerManifest, reason: String) {
        bumpBreaker(manifest.id)
        cache.markDegraded(manifest.id, reason)
        logger("[mcp-outbound] ${manifest.id}: call failed: $reason")
    }

    private suspend fun bumpBreaker(serverId: String) {
        mutex.withLock {
            // A server's first failure creates its state with the initial backoff.
            val breaker = breakers.getOrPut(serverId) {
                Breaker(0, 0L, config.breakerInitialBackoffMs)
            }
            breaker.consecutiveFailures++
            if (breaker.consecutiveFailures >= config.breakerFailureThreshold) {
                // Deterministic per-entity jitter (serverId + count, no
                // wall-clock entropy): reconnects spread out.
                val jittered = jitter(breaker.backoffMs, serverId + breaker.consecutiveFailures)
                // Example: backoff 1000ms gives an open window of 800..1199ms; the next trip then
                // starts from 2000ms, until breakerMaxBackoffMs caps it.
                breaker.openUntilMs = nowMs() + jittered
                breaker.backoffMs = min(
                    breaker.backoffMs * 2,
                    config.breakerMaxBackoffMs,
                )
            }
        }
    }

    private suspend fun onSuccess(serverId: String) {
        // Removing the entry resets both the failure count and the backoff to their initial
        // values.
        mutex.withLock { breakers.remove(serverId) }
    }

    /** ±20% jitter derived from a stable per-entity key, never below 1ms. */
    private fun jitter(baseMs: Long, seed: String): Long {
        // Example: base 1000 gives spread 200; the hash modulo 400 is 0..399, minus 200 gives
        // -200..199, so the result is 800..1199. A base of 3 gives spread 1 and a result of 2..3.
        val spread = (baseMs / 5).coerceAtLeast(1)
        val offset = (seed.hashCode().toUInt() % (2u * spread.toUInt())).toLong() - spread
        return (baseMs + offset).coerceAtLeast(1)
    }

    private fun errorFor(manifest: McpServerManifest, what: String): String =
        "Error: MCP server '${manifest.displayName}' $what"

    private companion object {
        /** Namespaced provider id for an outbound server. */
        fun providerIdFor(manifest: McpServerManifest): String = "mcp:${manifest.id}"

        private const val MAX_DESCRIPTION_CHARS = 1024
        /**
         * 8192 characters of serialized arguments is the most a remote call may send.
         */
        private const val MAX_ARG_CHARS = 8 * 1024
    }
}
