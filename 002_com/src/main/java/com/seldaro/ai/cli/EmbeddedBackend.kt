/*
 * Runs CLI commands inside the calling process against a Koin graph that this backend starts
 * itself, rather than forwarding them to a running desktop app. A command reaches `execute`, which
 * hands this backend to the shared command runner; command ids then go through `dispatch` to one
 * handler each, and every handler pulls its services from the graph's root scope and returns one
 * JSON object. `boot` builds the graph lazily under `bootLock`: it opens the database, restores
 * any stored session, and only then publishes `koin`. `close` tears the graph down under the same
 * lock. Errors leave every path as a `CliFailure` that carries a classified `CliError`.
 */
package com.seldaro.ai.cli

import com.russhwolf.settings.Settings
import com.seldaro.ai.SeldaroAiIdentity
import com.seldaro.ai.agent.AgentRegistry
import com.seldaro.ai.agent.AgentRunStore
import com.seldaro.ai.agent.PendingEdit
import com.seldaro.ai.agent.PendingEditsStore
import com.seldaro.ai.agent.ToolSurfaceId
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.db.SeldaroDatabase
import com.seldaro.ai.indexer.HybridSearchOutcome
import com.seldaro.ai.indexer.SemanticSearch
import com.seldaro.ai.initSeldaroSdk
import com.seldaro.ai.mcp.ContextPackService
import com.seldaro.ai.mcp.PackScope
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.PlatformProvider
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.state.AuthState
import com.seldaro.core.app.AppStartupConfig
import com.seldaro.core.app.PlatformType
import com.seldaro.core.constant.Environment
import com.seldaro.core.di.SeldaroSDK
import com.seldaro.core.di.coreModule
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.network.AppJson
import com.seldaro.storage.di.storageModule

import java.io.File

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

import org.koin.core.Koin
import org.koin.core.context.GlobalContext

/**
 * The `embedded` backend: the CLI process boots its own Koin graph and runs
 * commands against it in-process.
 */
internal class EmbeddedBackend(internal val ctx: CliContext) : CliBackend {

    /**
     * `status` reports this as `kind.name.lowercase()`, and `requireStatusShape` checks the
     * payload against this kind, so changing it changes both the status output and the contract it
     * is checked against.
     */
    override val kind: BackendKind = BackendKind.EMBEDDED

    /** Guards booting and tearing down [koin]. */
    private val bootLock = Mutex()
    /**
     * Null until a boot succeeds. It is assigned only as the last step of `boot`, so a boot that
     * throws leaves it null and the next call tries again. `close` sets it back to null.
     */
    private var koin: Koin? = null

    /**
     * Membership in `COMMANDS_BY_ID` alone decides support. `IMPLEMENTED` and
     * `UNIMPLEMENTED_WITH_REASON` below are not consulted here.
     */
    override fun supports(id: CommandId): Boolean = id in COMMANDS_BY_ID

    /**
     * `channelFlow` is cold, so each collection of the returned flow runs the command again from
     * the start. The producer scope it opens is where `executeCommand` sends its envelopes.
     */
    override fun execute(invocation: CommandInvocation): Flow<CliEnvelope> = channelFlow {
        executeCommand(invocation, this@EmbeddedBackend)
    }

    /**
     * This takes the same mutex as `boot`, so a teardown cannot run while a boot is halfway
     * through, and a boot cannot run while a teardown is.
     */
    override suspend fun close() {
        bootLock.withLock {
            // A backend that never booted has nothing to stop. A failing SeldaroSDK.stop is only
            // logged, and koin is cleared either way, so a later boot builds a fresh graph.
            if (koin == null) return
            // `SeldaroSDK.stop()` is called only when this instance has booted.
            runCatching { SeldaroSDK.stop() }.onFailure { ctx.debug("Koin teardown failed (ignored): ${it.message}") }
            koin = null
        }
    }

    // ── dispatch ──────────────────────────────────────────────────────────────

    /** Routes a command id to its handler; an id with no handler fails with [notImplemented]. */
    @Throws(CliFailure::class)
    internal suspend fun dispatch(id: String, scope: EmbeddedCommandScope): JsonElement = when (id) {
        "status" -> status(scope)
        "config.path" -> configPath(scope.graph)
        "config.get" -> configGet(scope)
        "config.set" -> configSet(scope)
        "auth.whoami" -> whoami()
        "auth.login" -> login(scope.invocation)
        "auth.logout" -> logout(scope)
        "index.build" -> buildIndex(scope)
        "index.status" -> indexStatus(scope)
        "index.clear" -> indexClear(scope)
        "search" -> search(scope)
        "context" -> context(scope)
        "agent.list" -> agentList(scope)
        "agent.run" -> agentRun(scope)
        "agent.runs" -> agentRuns(scope)
        "edits.list" -> editsList(scope)
        "edits.show" -> editsShow(scope)
        "edits.apply" -> editsApply(scope)
        "edits.reject" -> editsReject(scope)
        "edits.apply-all" -> editsApplyAll(scope)
        "knowledge.search" -> knowledgeSearch(scope)
        "knowledge.add" -> knowledgeAdd(scope)
        "knowledge.list" -> knowledgeList(scope)
        "mcp.tools" -> mcpTools(scope)
        "mcp.serve" -> mcpServe(scope)
        "mcp.config" -> mcpConfig(scope)
        "mcp.credential" -> mcpCredential(scope)
        "serve" -> serve(scope)
        "model.list" -> modelList()
        "model.load" -> modelLoad(scope)
        "model.unload" -> modelUnload(scope)
        "model.pull" -> modelPull(scope)
        "pack.list" -> packList(scope)
        "pack.enable" -> packEnable(scope)
        "pack.disable" -> packDisable(scope)
        "policy.show" -> policyShow(scope)
        "provider.list" -> providerList(scope)
        "provider.test" -> providerTest(scope)
        else -> throw CliFailure(notImplemented(scope.invocation.spec))
    }

    // ── boot ──────────────────────────────────────────────────────────────────

    internal suspend fun boot(): Koin = bootLock.withLock {
        // Repeat calls return the cached graph under the lock, so initSeldaroSdk runs at most once
        // for each successful boot.
        koin?.let { return@withLock it }

        // The tool surface is logged only. Nothing below passes `ToolSurfaceId.CLI` into the
        // graph.
        ctx.debug("booting the Koin graph in-process (surface=${ToolSurfaceId.CLI})")
        // The startup config is fixed: desktop platform and prod environment, whatever global
        // options the invocation carried.
        val config = AppStartupConfig(
            appName = "Seldaro AI",
            description = "Your AI assistant, everywhere",
            platformType = PlatformType.Desktop,
            environment = Environment.prod,
            oauthBaseUrl = "https://api.product.example",
        )
        // The storage and core modules are the only modules passed here. Any other service a
        // handler asks for has to come from whatever `initSeldaroSdk` registers itself. Handlers
        // that use `getOrNull` allow for such a service being absent.
        initSeldaroSdk(config = config, modules = listOf(storageModule, coreModule))

        // This reads the graph from Koin's process-wide `GlobalContext`, which throws
        // `IllegalStateException` if no Koin application has been started. The backend and any
        // other Koin user in the process therefore share this one graph.
        val graph = GlobalContext.get()

        // Open the local database now so a failure surfaces as one classified error.
        try {
            // The database is resolved here and the result discarded. This forces the database to
            // be built during boot, so an open error is classified once instead of surfacing
            // inside the first handler that touches the repository.
            graph.scopeRegistry.rootScope.get<SeldaroDatabase>()
        } catch (e: Exception) {
            // Any exception is folded into one `internal` error. Its message keeps the cause text
            // and its remedy names the index file. `koin` stays null, so the next command boots
            // again.
            throw CliFailure(CliError(
                code = "internal",
                message = "Could not open the local index database: ${e.message}",
                remedy = "Remove ~/.seldaro-ai/index.db and retry.",
            ))
        }

        // The session is restored before `koin` is published. Every handler after the first boot
        // therefore sees the restored `AuthHandler` state.
        restoreSession(graph)
        // The cache is set only after every step above has succeeded.
        koin = graph
        graph
    }

    /**
     * Restore the session left in the shared credential store, if any. Failures
     * are logged at debug level and otherwise ignored.
     */
    private fun restoreSession(graph: Koin) {
        // The whole rehydrate sits in one `runCatching`, so a missing `CredentialStorage`, a
        // storage read error or malformed `user_json` all end in the same debug line and the
        // session is skipped.
        runCatching {
            val credentials = graph.scopeRegistry.rootScope.get<CredentialStorage>()
            // `orEmpty()` turns an absent key into "", so the emptiness check below covers both a
            // missing key and an empty one.
            val token = credentials.get("access_token").orEmpty()
            val refresh = credentials.get("refresh_token").orEmpty()
            val userJson = credentials.get("user_json").orEmpty()
            // Only the access token and user JSON are required. For example, a stored token with
            // no `user_json` skips `storeSession`, but `checkIfLoggedIn` below still runs. The
            // refresh token may be empty.
            if (token.isNotEmpty() && userJson.isNotEmpty()) {
                val user = AppJson.json.decodeFromString(SeldaroUser.serializer(), userJson)
                AuthHandler.shared().storeSession(user, token, refresh)
            }
        }.onFailure { ctx.debug("session rehydrate skipped: ${it.message}") }

        // This has its own `runCatching`, so it runs whether or not the rehydrate above succeeded.
        runCatching { AuthHandler.shared().checkIfLoggedIn() }
            .onFailure { ctx.debug("session restore skipped: ${it.message}") }
    }

    /**
     * A `CliFailure` keeps its own error, such as the database error raised in `boot`. Any other
     * exception becomes a generic `internal` error. When that exception has no message, its class
     * name stands in; a message-less `NullPointerException`, for example, reads "…backend:
     * NullPointerException".
     */
    internal fun bootFailure(e: Exception): CliError =
        if (e is CliFailure) e.error else CliError(
            code = "internal",
            message = "Could not start the embedded backend: ${e.message ?: e::class.simpleName}",
            remedy = "Re-run with --verbose for the full diagnostic, or --remote to use the running app.",
        )

    /** The error for a command in the tree with no embedded handler. */
    internal fun notImplemented(spec: CommandSpec): CliError {
        // This decides the remedy. A command the remote backend supports sends the user to
        // `--remote`; any other command reports why no backend serves it.
        val remoteServesIt = spec.id in RemoteBackend.SUPPORTED
        // A deliberately refused command, such as `agent.stop`, has its reason appended to the
        // message. An id with no entry gets the generic "no handler" wording instead.
        val reason = UNIMPLEMENTED_WITH_REASON[spec.id]
        return CliError(
            code = "not_implemented",
            message = if (reason != null) {
                "`${spec.invocation}` is not available on the embedded backend. $reason"
            } else {
                "`${spec.invocation}` is in the command tree but the embedded backend has no " +
                    "handler for it."
            },
            remedy = if (remoteServesIt) {
                "The running desktop app serves this one — start it, then run " +
                    "`seldaro ${spec.invocation} --remote`."
            } else {
                "No backend implements it: ${RemoteBackend.UNSUPPORTED_WITH_REASON[spec.id] ?: "the remote path has no route either."}"
            },
        )
    }

    // ── status ────────────────────────────────────────────────────────────────

    private suspend fun status(scope: EmbeddedCommandScope): JsonElement {
        // Every figure in the payload is read fresh on each call. Nothing is cached between status
        // calls.
        val graph = scope.graph
        val repository = graph.scopeRegistry.rootScope.get<AppDataRepository>()
        // The endpoint comes from the invocation's global options. One probe of it feeds both
        // `appRunning` and `localApi`, so the two fields always agree.
        val endpoint = resolveEndpoint(scope.invocation.globals)
        val apiUp = probeLocalApi(endpoint)

        // This is a snapshot of the auth flow's current value. Any state other than
        // `Authenticated` gives a null user, which yields `authenticated` false and `account`
        // null.
        val authState = AuthHandler.shared().authState.value
        val user = (authState as? AuthState.Authenticated)?.user

        // Despite its name, `credentials` holds the pending-edits list. Only entries whose status
        // is `Pending` count toward `stagedEdits`.
        val credentials = graph.scopeRegistry.rootScope.get<PendingEditsStore>().edits.value
        val staged = credentials.count { it.status == PendingEdit.Status.Pending }

        val status = buildJsonObject {
            put("backend", kind.name.lowercase())
            put("toolSurface", "CLI")
            put("version", SeldaroAiIdentity.VERSION_NAME)
            put("sdkVersion", SeldaroAiIdentity.SDK_VERSION)
            put("endpoint", endpoint)
            put("appRunning", apiUp)
            put("localApi", if (apiUp) "running" else "unavailable")
            // These two fixed ports are probed directly with `tcpReachable`. They do not depend on
            // the resolved endpoint above.
            put("mcpServer", portState(19281))
            put("engine", portState(8089))
            put("authenticated", user != null)
            put("account", jsonOf(user?.email))
            // This reports the provider currently held in the registry's state flow at the moment
            // of the call.
            put("provider", graph.scopeRegistry.rootScope.get<AIProviderRegistry>().currentProvider.value.identifier)
            // The project count is the number of rows `fetchAllDirectories` returns. File and
            // symbol totals come from separate repository queries, so under concurrent indexing
            // the three may not match each other.
            put("indexedProjects", repository.fetchAllDirectories().size)
            put("indexedFiles", repository.totalFileCount())
            put("indexedSymbols", repository.totalSymbolCount())
            put("stagedEdits", staged)
        }
        // Check the payload's keys against the status contract for this backend.
        requireStatusShape(kind, status.keys)
        // The key set was checked just above, so a key added to or removed from this object must
        // stay in step with what `requireStatusShape` expects for this kind.
        return status
    }

    /** "running" when something is listening on [port], otherwise "unavailable". */
    private fun portState(port: Int): String = if (tcpReachable(port)) "running" else "unavailable"

    // ── config ────────────────────────────────────────────────────────────────

    private fun configPath(graph: Koin): JsonElement {
        // The database path comes from `PlatformProvider`. The other paths are built from the home
        // directory; the data, logs and credentials paths sit under `.seldaro-ai`, while agents,
        // packs and hooks sit under `.seldaro`.
        val home = System.getProperty("user.home").orEmpty()
        return buildJsonObject {
            put("database", graph.scopeRegistry.rootScope.get<PlatformProvider>().databasePath)
            put("dataDir", File(home, ".seldaro-ai").path)
            put("logsDir", File(home, ".seldaro-ai/logs").path)
            put("credentials", File(home, ".seldaro-ai/credentials.p12").path)
            put("agentsDir", File(home, ".seldaro/agents").path)
            put("packsDir", File(home, ".seldaro/packs").path)
            put("hooksFile", File(home, ".seldaro/hooks.json").path)
        }
    }

    /**
     * Key/value preferences from core's `Settings`: one key when given as the
     * first argument, otherwise every key in sorted order with its value.
     */
    private fun configGet(scope: EmbeddedCommandScope): JsonElement {
        // `Settings` is the core key/value store resolved from the graph. Both branches below read
        // it through `readSetting`, so typed values are reported as strings.
        val settings = scope.graph.scopeRegistry.rootScope.get<Settings>()
        val key = scope.invocation.args.firstOrNull()
        // When a key is given, an absent key still returns an object: `value` null and `present`
        // false, not an error.
        if (key != null) {
            return buildJsonObject {
                put("key", key)
                put("value", jsonOf(readSetting(settings, key)))
                put("present", settings.hasKey(key))
            }
        }
        return buildJsonObject {
            putJsonArray("settings") {
                // Keys are listed in ascending string order. With no stored keys, `settings` is an
                // empty array.
                for (k in settings.keys.sorted()) {
                    addJsonObject {
                        put("key", k)
                        put("value", jsonOf(readSetting(settings, k)))
                    }
                }
            }
        }
    }

    private fun configSet(scope: EmbeddedCommandScope): JsonElement {
        // The key is the first positional argument, read through the scope's required-argument
        // helper.
        val key = scope.arg(0, "key")
        // A missing second argument fails as a missing `value` before anything is written.
        val value = scope.invocation.args.getOrNull(1) ?: throw CliFailure(missingArg("value"))
        val settings = scope.graph.scopeRegistry.rootScope.get<Settings>()
        // The old value is read before the write, so the response can report what was replaced. It
        // is null when the key was absent.
        val previous = readSetting(settings, key)
        // Store booleans and integers typed; anything else as a string.
        when {
            // The match ignores case, so "TRUE" is stored as boolean true while the response
            // echoes the raw "TRUE".
            value.equals("true", true) -> settings.putBoolean(key, true)
            value.equals("false", true) -> settings.putBoolean(key, false)
            // "42" is stored as Int 42. "3000000000" does not fit an Int, so `toIntOrNull` returns
            // null and it is stored as a string, as is "1.5".
            value.toIntOrNull() != null -> settings.putInt(key, value.toInt())
            else -> settings.putString(key, value)
        }
        return buildJsonObject {
            put("key", key)
            put("value", value)
            put("previous", jsonOf(previous))
        }
    }

    /**
     * Each typed getter is tried in a fixed order and the first non-null result wins, rendered
     * with `toString`; a stored boolean true, for example, comes back as "true". An absent key
     * short-circuits to null before any getter runs.
     */
    private fun readSetting(settings: Settings, key: String): String? = when {
        !settings.hasKey(key) -> null
        settings.getStringOrNull(key) != null -> settings.getStringOrNull(key)
        settings.getIntOrNull(key) != null -> settings.getIntOrNull(key).toString()
        settings.getLongOrNull(key) != null -> settings.getLongOrNull(key).toString()
        settings.getBooleanOrNull(key) != null -> settings.getBooleanOrNull(key).toString()
        settings.getDoubleOrNull(key) != null -> settings.getDoubleOrNull(key).toString()
        else -> null
    }

    // ── auth ──────────────────────────────────────────────────────────────────

    private suspend fun login(invocation: CommandInvocation): JsonElement {
        // The browser sign-in flow runs here. Its `LoginFailure` is re-raised as a `CliFailure`
        // with the same code, message and remedy, so the user sees the login flow's own
        // classification.
        val tokens = try {
            com.seldaro.ai.cli.browserLogin(
                ctx = ctx,
                emailHint = invocation.option("email"),
            )
        } catch (failure: LoginFailure) {
            throw CliFailure(CliError(failure.code, failure.message, failure.remedy))
        }

        // Hand the tokens to the shared AuthHandler.
        AuthHandler.shared().storeToken(tokens.accessToken, tokens.refreshToken.orEmpty(), tokens.expiresAt.orEmpty())
        // `signedIn` is true whenever `browserLogin` returned. `account` and `userId` come from
        // whatever the auth state holds right after `storeToken`, and are null if it is not
        // `Authenticated` at that moment.
        val user = (AuthHandler.shared().authState.value as? AuthState.Authenticated)?.user
        return buildJsonObject {
            put("signedIn", true)
            put("account", jsonOf(user?.email))
            put("userId", jsonOf(user?.id))
        }
    }

    /**
     * Sign out of this process and delete the stored credential keys. A key that
     * cannot be deleted is reported as a failure, since the session may come back
     * from it on the next launch.
     */
    private fun logout(scope: EmbeddedCommandScope): JsonElement {
        // A failing SDK logout is recorded in `sdkSessionCleared` but does not stop the on-disk
        // cleanup below.
        val sdkCleared = runCatching { AuthHandler.shared().logout() }
            .onFailure { scope.debug("auth logout: AuthHandler.logout() failed: ${it.message}") }
            .isSuccess

        val storage = scope.graph.scopeRegistry.rootScope.get<CredentialStorage>()
        // Three of these keys are the ones `restoreSession` reads, so leaving any of those three
        // behind could bring the session back on the next boot.
        val keys = listOf("access_token", "refresh_token", "user_id", "user_json")
        // A delete is attempted for every key, even after an earlier one fails. `residual` keeps
        // only the keys whose delete threw.
        val residual = keys.filter { key ->
            runCatching { storage.delete(key) }
                .onFailure { scope.debug("auth logout: could not delete $key: ${it.message}") }
                .isFailure
        }
        // Any residual key makes the command fail even though this process has signed out. For
        // example, a failed `refresh_token` delete gives "1 credential key(s) … refresh_token".
        if (residual.isNotEmpty()) {
            throw CliFailure(
                CliError(
                    code = "internal",
                    message = "Signed out of this process, but ${residual.size} credential key(s) could not be " +
                        "removed from disk: ${residual.joinToString(", ")}. The session may return on next launch.",
                    remedy = "Sign out from the desktop app, or remove ~/.seldaro-ai credentials by hand.",
                ),
            )
        }
        // `credentialsRemoved` can only be true here, because any residual key has already thrown
        // above.
        return buildJsonObject {
            put("signedOut", true)
            put("sdkSessionCleared", sdkCleared)
            put("credentialsRemoved", true)
        }
    }

    private fun whoami(): JsonElement {
        // Any auth state other than `Authenticated` fails with `not_authenticated` rather than
        // returning an empty identity.
        val user = (AuthHandler.shared().authState.value as? AuthState.Authenticated)?.user
            ?: throw CliFailure(CliError(
                code = "not_authenticated",
                message = "Not signed in on this machine.",
                remedy = "Sign in from the desktop app, or run `seldaro auth login --email <addr>`.",
            ))
        return buildJsonObject {
            put("id", jsonOf(user.id))
            put("name", jsonOf(user.name))
            put("email", jsonOf(user.email))
            put("roleType", jsonOf(user.roleType))
            put("status", jsonOf(user.status))
        }
    }

    // ── search ────────────────────────────────────────────────────────────────

    private suspend fun search(scope: EmbeddedCommandScope): JsonElement {
        // The query and the mode are parsed by shared helpers. Only the limit default of 20 and
        // the repo scoping are decided here.
        val query = com.seldaro.ai.cli.searchQueryOf(scope.invocation)
        val limit = scope.invocation.intOption("limit") ?: 20
        val repo = repoPath(scope.invocation)
        val repository = scope.graph.scopeRegistry.rootScope.get<AppDataRepository>()
        // Search is always scoped to one indexed directory. An unknown repo fails, and its message
        // lists every indexed path, or says that none exist.
        val directoryId = directoryFor(repository, repo)?.id
            ?: throw CliFailure(CliError(
                code = "bad_usage",
                message = "`$repo` is not an indexed project, so there is nothing scoped to search. " +
                    (repository.fetchAllDirectories().map { it.path }.let { known ->
                        if (known.isEmpty()) "No project is indexed on this machine."
                        else "Indexed here: ${known.joinToString(", ")}."
                    }),
                remedy = "Run `seldaro index build --repo $repo --yes` first.",
            ))

        // Report a notice about the query's character set, if there is one.
        com.seldaro.ai.cli.queryCharsetNotice(query)?.let { ctx.progress(it) }

        // A null mode means the `--mode` value was not recognised. The error quotes that raw value
        // and takes its remedy from the shared helper.
        val modeName = com.seldaro.ai.cli.searchModeOf(scope.invocation)
            ?: throw CliFailure(
                CliError(
                    code = "bad_usage",
                    message = "Unknown --mode '${scope.invocation.optionOrDefault("mode").orEmpty()}'.",
                    remedy = com.seldaro.ai.cli.searchModeRemedy(),
                ),
            )
        // The payload carries the mode's wire name, not the enum name.
        val mode = modeName.wire

        return when (modeName) {
            SearchMode.KEYWORD -> {
                // Keyword mode is a plain text query over the repository, scoped to the directory
                // and capped at `limit`.
                val rows = repository.searchText(query, directoryId, null, limit)
                com.seldaro.ai.cli.attributedSearchPayload(
                    com.seldaro.ai.cli.keywordSearchPayload(mode, rows),
                    query,
                    rows.size,
                    limit,
                )
            }
            SearchMode.SYMBOL -> {
                // Symbol mode returns name, kind, path and line for each hit. The line goes
                // through `jsonOf`, so a missing line number is emitted as a null value.
                val rows = repository.searchSymbols(query, null, directoryId, limit)
                com.seldaro.ai.cli.attributedSearchPayload(
                    buildJsonObject {
                        put("mode", mode)
                        putJsonArray("results") {
                            for (s in rows) {
                                addJsonObject {
                                    put("name", s.name)
                                    put("kind", s.kind)
                                    put("path", s.relativePath)
                                    put("line", jsonOf(s.lineNumber))
                                }
                            }
                        }
                    },
                    query,
                    rows.size,
                    limit,
                )
            }
            SearchMode.HYBRID, SearchMode.SEMANTIC -> {
                // `getOrNull` is used so that a graph without a `SemanticSearch` binding gives a
                // classified error suggesting keyword mode, instead of a Koin resolution
                // exception.
                val engine = scope.graph.scopeRegistry.rootScope.getOrNull<SemanticSearch>()
                    ?: throw CliFailure(
                        CliError(
                            code = "internal",
                            message = "Semantic search is not available in this build.",
                            remedy = "Re-run with --mode keyword.",
                        ),
                    )
                // `--limit 0` asks for nothing, so the engine is not called.
                val response = if (limit > 0) {
                    // Both semantic and hybrid modes go through the same `hybridSearch` call. They
                    // differ only in the wire name reported back.
                    engine.hybridSearch(query, directoryId, limit, null)
                } else {
                    HybridSearchOutcome(emptyList())
                }
                // The notice is only shown when the engine actually ran. A `--limit 0` search
                // never prints it.
                if (limit > 0 && response.semanticProviderId == null) {
                    ctx.progress(
                        "[search] no embedding provider; results are keyword-only.",
                    )
                }
                // `keywordOnly` follows `semanticProviderId` directly, so a null provider marks
                // the results as keyword-only.
                com.seldaro.ai.cli.attributedSearchPayload(
                    buildJsonObject {
                        put("mode", mode)
                        put("semanticProvider", jsonOf(response.semanticProviderId))
                        putJsonArray("results") {
                            for (h in response.results) {
                                addJsonObject {
                                    put("path", h.relativePath)
                                    put("match", h.matchType.name.lowercase())
                                    put("score", h.score)
                                    put("line", jsonOf(h.startLine))
                                }
                            }
                        }
                    },
                    query,
                    response.results.size,
                    limit,
                    keywordOnly = response.semanticProviderId == null,
                )
            }
        }
    }

    // ── context ───────────────────────────────────────────────────────────────

    private suspend fun context(scope: EmbeddedCommandScope): JsonElement {
        // All positional arguments together form the task text, read through the scope's
        // `joinedArgs` helper.
        val task = scope.joinedArgs("task")
        // The pack service is optional in the graph. A missing one is reported as `internal`, with
        // no remedy.
        val service = scope.graph.scopeRegistry.rootScope.getOrNull<ContextPackService>()
            ?: throw CliFailure(CliError("internal", "The Context Pack service is not available."))
        val repo = repoPath(scope.invocation)
        // The budget defaults to 8000 when `--budget` is not given. It is passed unchanged to
        // `buildPack`.
        val budget = scope.invocation.intOption("budget") ?: 8000
        ctx.debug("context: scope=$repo budget=$budget")
        // The pack is always scoped to the project at the resolved repo path.
        val pack = service.buildPack(task, PackScope.Project(repo), budget)
        return buildJsonObject { put("pack", pack) }
    }

    // ── agents ────────────────────────────────────────────────────────────────

    private suspend fun agentList(scope: EmbeddedCommandScope): JsonElement {
        // The registry holds the agents `list()` returns. User agents are loaded into it first, so
        // that `list()` includes them.
        val registry = scope.graph.scopeRegistry.rootScope.get<AgentRegistry>()
        // Best-effort load of user-authored agents from ~/.seldaro/agents.
        System.getProperty("user.home")?.let { home ->
            runCatching {
                // A missing `FileSystem` binding or a failed load is logged and ignored, so
                // built-in agents are still listed. When `user.home` is unset, the load is skipped
                // entirely.
                val fs = scope.graph.scopeRegistry.rootScope.get<FileSystem>()
                registry.loadUserAgents("$home/.seldaro/agents", fs)
            }.onFailure { ctx.debug("user agents not loaded: ${it.message}") }
        }
        return buildJsonObject {
            putJsonArray("agents") {
                for (a in registry.list()) {
                    addJsonObject {
                        put("id", a.id)
                        put("displayName", a.displayName)
                        put("version", a.version)
                        put("category", a.category)
                        put("builtin", a.isBuiltin)
                    }
                }
            }
        }
    }

    private suspend fun agentRuns(scope: EmbeddedCommandScope): JsonElement {
        // The Int option is widened to Long for `AgentRunStore.list`. With no `--limit`, the
        // default is 20 runs.
        val limit = scope.invocation.intOption("limit")?.toLong() ?: 20L
        val store = scope.graph.scopeRegistry.rootScope.get<AgentRunStore>()
        val runs = store.list(limit)
        return buildJsonObject {
            putJsonArray("runs") {
                for (r in runs) {
                    addJsonObject {
                        put("id", r.id)
                        put("status", r.status)
                        put("source", r.source)
                        put("model", r.model)
                        put("provider", r.providerId)
                        put("startedAt", r.startedAt)
                        put("edits", r.editCount)
                        put("title", r.title)
                    }
                }
            }
        }
    }

    /**
     * `IMPLEMENTED` holds 38 ids, matching the branches of `dispatch` one for one, so adding a
     * handler means adding it in both places. The four ids in `UNIMPLEMENTED_WITH_REASON` have no
     * branch in `dispatch`. Their reason strings are the ones `notImplemented` shows to the user.
     */
    companion object {
        /** Every command this backend has a handler for. */
        val IMPLEMENTED: Set<CommandId> = setOf(
            // status & config
            CommandId("status"), CommandId("config.path"), CommandId("config.get"), CommandId("config.set"),
            // auth
            CommandId("auth.whoami"), CommandId("auth.login"), CommandId("auth.logout"),
            // index
            CommandId("index.build"), CommandId("index.status"), CommandId("index.clear"),
            // search & context
            CommandId("search"), CommandId("context"),
            // agents & edits
            CommandId("agent.list"), CommandId("agent.run"), CommandId("agent.runs"),
            CommandId("edits.list"), CommandId("edits.show"), CommandId("edits.apply"),
            CommandId("edits.reject"), CommandId("edits.apply-all"),
            // knowledge
            CommandId("knowledge.search"), CommandId("knowledge.add"), CommandId("knowledge.list"),
            // mcp & serve
            CommandId("mcp.tools"), CommandId("mcp.serve"), CommandId("mcp.config"), CommandId("mcp.credential"),
            CommandId("serve"),
            // model
            CommandId("model.list"), CommandId("model.load"), CommandId("model.unload"),
            CommandId("model.pull"),
            // policy
            CommandId("pack.list"), CommandId("pack.enable"), CommandId("pack.disable"), CommandId("policy.show"),
            // providers
            CommandId("provider.list"), CommandId("provider.test"),
        )

        /** Commands refused on this backend, each with the reason given to the user. */
        val UNIMPLEMENTED_WITH_REASON: Map<CommandId, String> = mapOf(
            CommandId("agent.stream") to "An embedded run is synchronous and process-local, so there is no " +
                "live run in another process for this one to attach to.",
            CommandId("agent.stop") to "There is no cross-process registry of running agents to stop; an " +
                "embedded run ends when its own invocation does.",
            CommandId("provider.set") to "The active provider is in-memory state seeded from registration " +
                "order and persisted nowhere, so a CLI process would report a switch that dies with it.",
            CommandId("policy.set") to "Org policy is fetched from the AI gateway into a read-only flow " +
                "with no local writer, and a governance rule the governed machine can rewrite is not a control.",
        )
    }
}
