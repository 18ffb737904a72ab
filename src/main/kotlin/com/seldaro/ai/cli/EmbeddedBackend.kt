/*
 * Runs CLI commands inside the current process by starting the app's Koin dependency graph and
 * calling its services directly, and turns each result into a stream of CliEnvelope values.
 * execute picks a graph, which is either the shared one from boot or an empty one for boot-free
 * commands. It wraps that graph in an EmbeddedCommandScope whose emitter sends EVENT envelopes,
 * and dispatch routes the command id to a handler that returns a JSON payload or throws
 * CliFailure. boot keeps the shared graph until close clears it, both under bootLock, and boot
 * restores the saved sign-in before any handler runs.
 */
package com.seldaro.ai.cli

import com.seldaro.ai.SeldaroAiIdentity
import com.seldaro.ai.agent.AgentRegistry
import com.seldaro.ai.agent.AgentRunStore
import com.seldaro.ai.agent.PendingEdit
import com.seldaro.ai.agent.PendingEditsStore
import com.seldaro.ai.agent.ToolSurfaceId
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.db.SeldaroDatabase
import com.seldaro.ai.engine.localModelsDir
import com.seldaro.ai.indexer.HybridSearchOutcome
import com.seldaro.ai.indexer.SemanticSearch
import com.seldaro.ai.initSeldaroSdk
import com.seldaro.ai.mcp.ContextPackService
import com.seldaro.ai.mcp.PackScope
import com.seldaro.ai.platform.AppDirs
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.server.LocalServerPorts
import com.seldaro.ai.training.controller.DesktopTrainingController
import com.seldaro.ai.training.lease.OwnerKind
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.state.AuthState
import com.seldaro.core.app.AppStartupConfig
import com.seldaro.core.app.PlatformType
import com.seldaro.core.constant.Environment
import com.seldaro.core.di.SeldaroSDK
import com.seldaro.core.di.coreModule
import com.seldaro.core.network.AppJson
import com.seldaro.storage.di.storageModule

import java.io.File

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

import org.koin.core.Koin
import org.koin.core.context.GlobalContext
import org.koin.dsl.koinApplication

/**
 * In-process backend: boots the Koin graph and calls the services directly.
 */
class EmbeddedBackend(private val ctx: CliContext) : CliBackend {

    /**
     * Stamped on every event envelope built here and reported as the lowercase "backend" field by
     * status.
     */
    override val kind: BackendKind = BackendKind.EMBEDDED

    /**
     * Null until boot finishes without throwing, and set back to null by close, so a boot after
     * close starts the SDK again instead of reusing the stopped graph.
     */
    private var koin: Koin? = null
    /**
     * One lock serves both boot and close, so a teardown can never interleave with a boot that is
     * halfway through starting the SDK.
     */
    private val bootLock = Mutex()

    /**
     * Support is decided by membership in COMMANDS_BY_ID, not by the when in dispatch, so an id
     * can be supported here yet still fall through to the notImplemented error.
     */
    override fun supports(id: CommandId): Boolean = id in COMMANDS_BY_ID

    /**
     * Every invocation yields zero or more EVENT envelopes followed by exactly one final ok or err
     * envelope, unless dispatch throws something other than CliFailure. Progress events sent
     * through the scope share this channelFlow, so they always arrive before the final result.
     */
    override fun execute(invocation: CommandInvocation): Flow<CliEnvelope> = channelFlow {
        val spec = invocation.spec
        // Boot-free commands get the empty graph instead of the shared one.
        val graph = try {
            // Any exception from boot is caught here, including the CliFailure that boot raises
            // when the database cannot be opened, and bootFailure keeps that failure's own error
            // and hint.
            if (spec.id in BOOT_FREE) EMPTY_GRAPH else boot()
        } catch (e: Exception) {
            // The flow ends right after this envelope, so no handler runs against a graph that
            // failed to start.
            send(CliEnvelope.err(spec, bootFailure(e)))
            return@channelFlow
        }
        // The trailing lambda is the scope's event emitter: each payload it receives is wrapped as
        // an EVENT envelope tagged with the command id and this backend's kind.
        val scope = EmbeddedCommandScope(graph, ctx, invocation) {
            send(CliEnvelope(kind = EnvelopeKind.EVENT, command = spec.id.value, backend = kind, payload = it))
        }
        try {
            // Only CliFailure becomes an err envelope below. Any other exception a handler throws
            // leaves the flow without a final envelope.
            send(CliEnvelope.ok(spec, dispatch(spec.id, scope)))
        } catch (f: CliFailure) {
            send(CliEnvelope.err(spec, f.error))
        }
    }

    /**
     * Safe to call several times or before any boot, because the null check under the lock makes
     * every call after the first a no-op.
     */
    override suspend fun close() {
        bootLock.withLock {
            // Two invocations can reach this together; the first tears down and
            // the second must find nothing left to tear down.
            if (koin == null) return
            // Never let teardown fail the command.
            runCatching { SeldaroSDK.stop() }
                .onFailure { ctx.debug("Koin teardown failed (ignored): ${it.message}") }
            // Cleared even when SDK teardown failed, so this instance never hands out a graph that
            // stop() may have half dismantled.
            koin = null
        }
    }

    /**
     * Maps each command id to its handler. Ids with no branch, which are known to the tree but not
     * handled here, reach the else branch and fail with the notImplemented error. Some branches
     * call handlers defined on the scope, and others call functions outside this class.
     */
    private suspend fun dispatch(id: CommandId, scope: EmbeddedCommandScope): JsonElement =
        when (id) {
            CommandId("status") -> status(scope)
            CommandId("config.path") -> configPath(scope.graph)
            CommandId("auth.whoami") -> whoami()
            CommandId("auth.login") -> login(scope)
            CommandId("auth.logout") -> logout(scope)
            CommandId("index.build") -> scope.buildIndex()
            CommandId("index.status") -> scope.indexStatus()
            CommandId("index.clear") -> scope.indexClear()
            CommandId("search") -> search(scope)
            CommandId("context") -> context(scope)
            CommandId("agent.list") -> agentList(scope)
            CommandId("agent.run") -> agentRun(scope)
            CommandId("agent.runs") -> agentRuns(scope)
            CommandId("edits.list") -> editsList(scope)
            CommandId("edits.show") -> editsShow(scope)
            CommandId("edits.apply") -> editsApply(scope)
            CommandId("edits.reject") -> editsReject(scope)
            CommandId("edits.apply-all") -> editsApplyAll(scope)
            CommandId("knowledge.list") -> knowledgeList(scope)
            CommandId("knowledge.add") -> knowledgeAdd(scope)
            CommandId("knowledge.search") -> knowledgeSearch(scope)
            CommandId("config.get") -> configGet(scope)
            CommandId("config.set") -> configSet(scope)
            CommandId("mcp.tools") -> mcpTools(scope)
            CommandId("mcp.serve") -> mcpServe(scope)
            CommandId("mcp.config") -> mcpConfig(scope)
            CommandId("mcp.credential") -> mcpCredential(scope)
            // `serve` is a training owner: jobs queued with `train start` from other processes run here.
            CommandId("serve") -> serve(scope) {
                // getOrNull makes the ownership claim a no-op when the graph has no
                // DesktopTrainingController. When one exists, it claims training with
                // OwnerKind.SERVE and the local API port.
                scope.graph.getOrNull<DesktopTrainingController>()?.claimOwnership(OwnerKind.SERVE, LocalServerPorts.localApi())
            }
            CommandId("provider.list") -> scope.providerList()
            CommandId("provider.test") -> scope.providerTest()
            CommandId("pack.list") -> packList(scope)
            CommandId("pack.enable") -> packEnable(scope)
            CommandId("pack.disable") -> packDisable(scope)
            CommandId("policy.show") -> policyShow(scope)
            CommandId("auth.hf-token") -> authHfToken(scope)
            CommandId("service.install") -> serviceInstall(scope)
            CommandId("model.list") -> modelListCommand(scope)
            CommandId("model.load") -> modelLoad(scope)
            CommandId("model.unload") -> modelUnload(scope)
            CommandId("model.pull") -> modelPull(scope)
            CommandId("model.import") -> modelImport(scope)
            CommandId("model.convert") -> modelConvert(scope)
            CommandId("model.info") -> modelInfo(scope)
            CommandId("model.rm") -> modelRm(scope)
            CommandId("model.chat") -> modelChat(scope)
            CommandId("model.compare") -> modelCompare(scope)
            CommandId("model.rate") -> modelRate(scope)
            CommandId("train.setup") -> trainSetup(scope)
            CommandId("train.doctor") -> trainDoctor(scope)
            CommandId("train.schema") -> trainSchema(scope)
            CommandId("train.validate") -> trainValidate(scope)
            CommandId("train.start") -> trainStart(scope)
            CommandId("train.run") -> trainRun(scope)
            CommandId("train.watch") -> trainWatch(scope)
            CommandId("train.list") -> trainList(scope)
            CommandId("train.status") -> trainStatus(scope)
            CommandId("train.logs") -> trainLogs(scope)
            CommandId("train.cancel") -> trainCancel(scope)
            CommandId("train.resume") -> trainResume(scope)
            CommandId("train.retry") -> trainRetry(scope)
            CommandId("train.delete") -> trainDelete(scope)
            CommandId("dataset.add") -> datasetAdd(scope)
            CommandId("dataset.list") -> datasetList(scope)
            CommandId("dataset.compose") -> datasetCompose(scope)
            else -> throw CliFailure(notImplemented(scope.invocation.spec))
        }

    /**
     * Boot Koin exactly once per process. Idempotent under `bootLock`: two
     * invocations cannot both pass the null check and both try to start the
     * database.
     */
    private suspend fun boot(): Koin = bootLock.withLock {
        // The return leaves boot itself, since withLock is inline, so a second caller after a
        // successful boot gets the same graph without starting the SDK again.
        koin?.let { return it }
        ctx.debug("booting the Koin graph in-process (surface=${ToolSurfaceId.CLI})")
        // Fixed desktop and prod settings: the embedded graph always talks to the production
        // environment, whatever the command line says.
        val startup = AppStartupConfig(
            appName = "Seldaro AI",
            appDescription = "Your AI assistant, everywhere",
            platformType = PlatformType.Desktop,
            environment = Environment.prod,
            baseUrl = "https://api.assistant.example",
        )
        // Only the storage and core modules are passed in. Handlers that use getOrNull for a
        // service must cope with it being absent from this graph.
        initSeldaroSdk(startup, listOf(storageModule, coreModule))
        // initSeldaroSdk registers the graph globally, and the handle is read back from
        // GlobalContext rather than returned by the init call.
        val graph = GlobalContext.get()
        try {
            // Resolves the database eagerly so that a broken index file fails here with a specific
            // message and remedy, instead of inside whichever handler first touches it.
            graph.get<SeldaroDatabase>()
        } catch (e: Exception) {
            throw CliFailure(CliError(
                "internal",
                "Could not open the local index database: ${e.message}",
                "Remove ~/.seldaro-ai/index.db and retry.",
            ))
        }
        // Rehydrate the signed-in session from the stored credentials.
        restoreSession(graph)
        // Stored only after the database and session steps have run. If the database fails, koin
        // stays null and the next invocation tries the whole boot again.
        koin = graph
        graph
    }

    /**
     * Rebuild the SDK session from the stored credentials so `auth whoami` sees
     * a real login instead of "not authenticated" on every fresh process.
     */
    private fun restoreSession(graph: Koin) {
        // Two independent steps, each wrapped so that a corrupt or missing credential entry can
        // never fail the boot. A failure only produces a debug line.
        runCatching {
            val credentials = graph.get<com.seldaro.ai.platform.CredentialStorage>()
            // Missing keys read as empty strings, so the check below covers both absence and blank
            // values. The refresh token may be empty, and the session is still stored.
            val access = credentials.get("access_token").orEmpty()
            val refresh = credentials.get("refresh_token").orEmpty()
            val userJson = credentials.get("user_json").orEmpty()
            // Both an access token and the serialized user are required. After a login that saw no
            // user, user_json is deleted, so this branch is skipped on the next launch.
            if (access.isNotEmpty() && userJson.isNotEmpty()) {
                val user = AppJson.json.decodeFromString(
                    com.seldaro.core.feature.auth.model.SeldaroUser.serializer(), userJson,
                )
                // A session the SDK already holds for this user is newer than the copy kept at
                // sign-in (the desktop's profile gate names the user there), so it stays.
                val held = (AuthHandler.shared().authState.value as? AuthState.Authenticated)?.user
                // Example: no session held gives held null, null differs from the stored id, and
                // the stored session is installed. If the SDK already holds the same user id,
                // storeSession is skipped.
                if (held?.id != user.id) AuthHandler.shared().storeSession(user, access, refresh)
            }
        }.onFailure { ctx.debug("session rehydrate skipped: ${it.message}") }

        // Also let the SDK try its own restore.
        runCatching { AuthHandler.shared().checkIfLoggedIn() }
            .onFailure { ctx.debug("session restore skipped: ${it.message}") }
    }

    /**
     * A CliFailure passes through with its own code and hint. Any other exception becomes an
     * internal error, using the exception's class name when it carries no message.
     */
    private fun bootFailure(e: Exception): CliError =
        if (e is CliFailure) e.error else CliError(
            "internal",
            "Could not start the embedded backend: ${e.message ?: e::class.simpleName}",
            "Re-run with --verbose for the full diagnostic, or --remote to use the running app.",
        )

    /**
     * A command the tree knows but this backend has no handler for.
     *
     * The remedy checks the remote path: a command can be unimplemented here
     * and still served by the running desktop app, and in that case the
     * remedy is to start the app rather than to abandon the command.
     */
    private fun notImplemented(spec: CommandSpec): CliError {
        // Decides the hint: a command the remote backend serves points the user at --remote, and
        // otherwise the hint explains why no backend can run it.
        val remoteServesIt = spec.id in RemoteBackend.SUPPORTED
        val reason = UNIMPLEMENTED_WITH_REASON[spec.id]
        val message = when {
            reason != null -> "`${spec.invocation}` is not available on the embedded backend. $reason"
            else -> "`${spec.invocation}` is in the command tree but the embedded backend " +
                "has no handler for it."
        }
        // Example: an id that has a local reason but is served remotely gets the local reason in
        // the message and the --remote instruction in the hint. An id found in neither table gets
        // the generic message plus the remote side's reason, or a fallback sentence.
        val remedy = when {
            remoteServesIt ->
                "The running desktop app serves this one — start it, then run " +
                    "`seldaro ${spec.invocation} --remote`."
            else -> "No backend implements it: " +
                (RemoteBackend.UNSUPPORTED_WITH_REASON[spec.id]
                    ?: "the remote path has no route either.")
        }
        return CliError("not_implemented", message, hint = remedy)
    }

    /**
     * What this machine looks like: auth state, index counts, the current
     * provider, staged edits, and which local ports answer.
     *
     * `appRunning` is answered from the local API probe, not from the database.
     */
    private suspend fun status(scope: EmbeddedCommandScope): JsonElement {
        // Every read happens on the booted graph, so running status also performs the boot and
        // session restore.
        val graph = scope.graph
        val repo: AppDataRepository = graph.get()
        val endpoint = resolveEndpoint(scope.invocation.globals)
        // The endpoint comes from the global options, so the appRunning field reflects whichever
        // endpoint was asked for, not a fixed address.
        val appRunning = probeLocalApi(endpoint)

        val authState = AuthHandler.shared().authState.value
        val user = (authState as? AuthState.Authenticated)?.user
        // Counts only edits whose status is Pending, so edits that have already been applied or
        // rejected never appear in stagedEdits.
        val staged = graph.get<PendingEditsStore>().edits.value
            .count { it.status == PendingEdit.Status.Pending }

        // The field names form a fixed shape. The key set is handed to requireStatusShape together
        // with the backend kind before the object is returned, so adding or renaming a field here
        // has to agree with that check.
        return buildJsonObject {
            put("backend", kind.name.lowercase())
            put("toolSurface", "CLI")
            put("version", SeldaroAiIdentity.VERSION_NAME)
            put("sdkVersion", SeldaroAiIdentity.SDK_VERSION)
            put("endpoint", endpoint)
            put("appRunning", appRunning)
            put("localApi", if (appRunning) "running" else "unavailable")
            put("mcpServer", portState(19281))
            put("engine", portState(8089))
            put("authenticated", user != null)
            // jsonOf is used for values that may be null, so a signed-out machine reports account
            // as a JSON value rather than leaving the key out.
            put("account", jsonOf(user?.email))
            put("provider", graph.get<AIProviderRegistry>().currentProvider.value?.identifier)
            put("indexedProjects", repo.fetchAllDirectories().size)
            put("indexedFiles", repo.totalFileCount())
            put("indexedSymbols", repo.totalSymbolCount())
            put("stagedEdits", staged)
        }.also { requireStatusShape(kind, it.keys) }
    }

    /**
     * Each call opens a fresh TCP probe through tcpReachable, so status makes one probe for each
     * port it reports.
     */
    private fun portState(port: Int): String =
        if (tcpReachable(port)) "running" else "unavailable"

    /** Where everything lives on this machine. */
    private fun configPath(graph: Koin): JsonElement {
        // Paths under home are built from the user.home property, while the data directory comes
        // from AppDirs and the database and models paths come from the platform provider. These
        // paths do not all share one root.
        val home = System.getProperty("user.home").orEmpty()
        val dataDir = AppDirs.resolveHome()
        val platform = graph.get<com.seldaro.ai.platform.PlatformProvider>()
        return buildJsonObject {
            put("database", platform.databasePath)
            put("dataDir", dataDir.path)
            put("logsDir", File(dataDir, "logs").path)
            put("credentials", File(dataDir, "credentials.p12").path)
            put("modelsDir", localModelsDir(platform))
            put("agentsDir", File(home, ".seldaro/agents").path)
            put("packsDir", File(home, ".seldaro/packs").path)
            put("hooksFile", File(home, ".seldaro/hooks.json").path)
        }
    }

    /**
     * The app's persisted settings: one key when given, otherwise every key
     * in sorted order.
     */
    private fun configGet(scope: EmbeddedCommandScope): JsonElement {
        // The Settings store is resolved from the booted graph, so this lists the same persisted
        // keys the app uses on this machine.
        val settings = scope.graph.get<com.russhwolf.settings.Settings>()
        val key = scope.invocation.args.firstOrNull()
        // With a key, present tells a missing key apart from one whose stored type none of
        // readSetting's typed reads could return. Both cases give a null value.
        if (key != null) {
            return buildJsonObject {
                put("key", key)
                put("value", jsonOf(settings.readSetting(key)))
                put("present", settings.hasKey(key))
            }
        }
        return buildJsonObject {
            putJsonArray("settings") {
                // Keys are sorted so that repeated runs list the settings in a stable order.
                for (k in settings.keys.sorted()) {
                    add(buildJsonObject {
                        put("key", k)
                        put("value", jsonOf(settings.readSetting(k)))
                    })
                }
            }
        }
    }

    private fun configSet(scope: EmbeddedCommandScope): JsonElement {
        // Stops with a missing-argument error before any settings access when the key is not
        // given.
        val key = scope.arg(0, "key")
        val value = scope.invocation.args.getOrNull(1)
            ?: throw CliFailure(missingArg("value"))
        val settings = scope.graph.get<com.russhwolf.settings.Settings>()
        // The previous value is read before writing, so the output shows what was replaced. It is
        // null when the key was absent.
        val previous = settings.readSetting(key)
        // Store by shape: booleans stay booleans, integers stay integers.
        when {
            // Checks run in order: "TRUE" or "False" in any case becomes a boolean, "42" becomes
            // an Int, and "3000000000" overflows toIntOrNull and is stored as a string. The
            // payload always echoes the raw text, so "TRUE" is reported as "TRUE" although the
            // value stored is true.
            value.equals("true", true) -> settings.putBoolean(key, true)
            value.equals("false", true) -> settings.putBoolean(key, false)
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
     * Read one persisted key the way it was written. The settings store keeps
     * typed values, so the read tries each type in turn.
     */
    private fun com.russhwolf.settings.Settings.readSetting(key: String): String? {
        // Without this check, a missing key and a stored value that all the typed reads reject
        // would both come back as null with no way to tell them apart.
        if (!hasKey(key)) return null
        return getStringOrNull(key)
            ?: getIntOrNull(key)?.toString()
            ?: getLongOrNull(key)?.toString()
            ?: getBooleanOrNull(key)?.toString()
            ?: getDoubleOrNull(key)?.toString()
    }

    /**
     * Browser sign-in; the returned tokens are handed to the SDK's auth
     * handler and stored under the credential keys the desktop sign-in writes (which
     * [restoreSession], the org policy and `auth logout` read). A [LoginFailure] becomes a CLI
     * error with its code and remedy.
     */
    private suspend fun login(scope: EmbeddedCommandScope): JsonElement =
        try {
            // The email option is optional. A failure inside the browser flow surfaces as
            // LoginFailure and is mapped in the catch below.
            val tokens = browserLogin(ctx, email = scope.invocation.option("email"))
            val handler = AuthHandler.shared()
            // A missing refresh token or expiry is stored as an empty string rather than null.
            handler.storeToken(tokens.accessToken, tokens.refreshToken.orEmpty(), tokens.expiresAt.orEmpty())
            // The user is read back from the handler's state after storeToken. It is null whenever
            // that call did not leave the state Authenticated.
            val user = (AuthHandler.shared().authState.value as? AuthState.Authenticated)?.user
            val credentials = scope.graph.get<com.seldaro.ai.platform.CredentialStorage>()
            credentials.set("access_token", tokens.accessToken)
            credentials.set("refresh_token", tokens.refreshToken.orEmpty())
            // With no user, stale user_id and user_json from an earlier account are removed, so
            // restoreSession cannot rebuild that older identity next to the new tokens.
            if (user == null) {
                credentials.delete("user_id")
                credentials.delete("user_json")
            }
            // Writes the same user_json that restoreSession decodes with the same serializer.
            // Changing the format on one side breaks the other.
            user?.let {
                credentials.set("user_id", it.id)
                credentials.set("user_json", AppJson.json.encodeToString(com.seldaro.core.feature.auth.model.SeldaroUser.serializer(), it))
            }
            buildJsonObject {
                put("signedIn", true)
                put("account", jsonOf(user?.email))
                put("userId", jsonOf(user?.id))
            }
        } catch (f: com.seldaro.ai.cli.LoginFailure) {
            // Keeps the login failure's own code and remedy instead of folding it into a generic
            // internal error.
            throw CliFailure(com.seldaro.ai.cli.CliError(f.code, f.message, f.remedy))
        }

    /**
     * Sign out of the SDK session, then delete the stored credential keys.
     * Any key that could not be deleted fails the command, since the session
     * could otherwise return on the next launch.
     */
    private fun logout(scope: EmbeddedCommandScope): JsonElement {
        // An SDK logout failure does not stop the credential deletion. It is only reported through
        // sdkSessionCleared being false.
        val sdkCleared = runCatching { AuthHandler.shared().logout() }
            .onFailure { scope.debug("auth logout: AuthHandler.logout() failed: ${it.message}") }
            .isSuccess

        val storage = scope.graph.get<com.seldaro.ai.platform.CredentialStorage>()
        // filter visits every key, so a delete is attempted for all four keys even after one
        // fails. residual holds only the keys whose delete threw.
        val residual = listOf("access_token", "refresh_token", "user_id", "user_json")
            .filter {
                runCatching { storage.delete(it) }
                    .onFailure { e -> scope.debug("auth logout: could not delete $it: ${e.message}") }
                    .isFailure
            }

        // Example: if deleting refresh_token throws, the message reads "1 credential key(s) could
        // not be removed from disk: refresh_token" and no success payload is returned.
        if (residual.isNotEmpty()) {
            throw CliFailure(CliError(
                "internal",
                "Signed out of this process, but ${residual.size} credential key(s) could not be " +
                    "removed from disk: ${residual.joinToString(", ")}. The session may return on next launch.",
                "Sign out from the desktop app, or remove ~/.seldaro-ai credentials by hand.",
            ))
        }
        return buildJsonObject {
            put("signedOut", true)
            put("sdkSessionCleared", sdkCleared)
            put("credentialsRemoved", true)
        }
    }

    /**
     * The current identity, if there is one. Unauthenticated is reported as an
     * error whose remedy points at a way to sign in.
     */
    private fun whoami(): JsonElement {
        // This reads only the in-memory auth state. It finds a user on a fresh process because
        // boot runs restoreSession before any handler is dispatched.
        val user = (AuthHandler.shared().authState.value as? AuthState.Authenticated)?.user
            ?: throw CliFailure(CliError(
                "not_authenticated",
                "Not signed in on this machine.",
                "Sign in from the desktop app, or run `seldaro auth login --email <addr>`.",
            ))
        return buildJsonObject {
            put("id", jsonOf(user.id))
            put("name", jsonOf(user.name))
            put("email", jsonOf(user.email))
            put("roleType", jsonOf(user.roleType))
            put("status", jsonOf(user.status))
        }
    }

    /**
     * Search the indexed project.
     *
     * `keyword` and `symbol` query the index directly; `hybrid`/`semantic` go
     * through the semantic search engine and report when no embedding
     * provider took part.
     *
     * The repo must belong to an indexed directory; otherwise the command
     * fails and lists the projects that are indexed.
     */
    private suspend fun search(scope: EmbeddedCommandScope): JsonElement {
        // The limit defaults to 20 and is passed to the keyword and symbol queries as a Long.
        val query = searchQueryOf(scope.invocation)
        val limit = scope.invocation.intOption("limit") ?: 20
        val repository = scope.graph.get<AppDataRepository>()
        val repo = repoPath(scope.invocation)
        // When the repo matches no indexed directory, the error lists every indexed path, or says
        // none exist, so the user can pick a valid --repo value.
        val directory = directoryFor(repository, repo)
            ?: repository.fetchAllDirectories().map { it.path }.let { known ->
                throw CliFailure(CliError(
                    "bad_usage",
                    "`$repo` is not an indexed project, so there is nothing scoped to search. " +
                        if (known.isEmpty()) "No project is indexed on this machine."
                        else "Indexed here: ${known.joinToString(", ")}.",
                    "Run `seldaro index build --repo $repo --yes` first.",
                ))
            }
        // Warn about the query's character set on the progress channel.
        queryCharsetNotice(query)?.let(ctx::progress)
        // Mode is resolved after the repo check, so an unknown project is reported before an
        // unknown --mode.
        val mode = searchModeOf(scope.invocation)
            ?: throw CliFailure(CliError(
                "bad_usage",
                "Unknown --mode '${scope.invocation.optionOrDefault("mode").orEmpty()}'.",
                searchModeRemedy(),
            ))
        return when (mode) {
            SearchMode.KEYWORD -> {
                // Keyword and symbol queries are scoped to the directory id, with the limit passed
                // straight to the repository.
                val hits = repository.searchText(query, directory.id, null, limit.toLong())
                attributedSearchPayload(keywordSearchPayload(mode.wire, hits), query, hits.size, limit)
            }
            SearchMode.SYMBOL -> {
                val hits = repository.searchSymbols(query, null, directory.id, limit.toLong())
                attributedSearchPayload(buildJsonObject {
                    put("mode", mode.wire)
                    putJsonArray("results") {
                        for (hit in hits) add(buildJsonObject {
                            put("name", hit.name)
                            put("kind", hit.kind)
                            put("path", hit.relativePath)
                            put("line", jsonOf(hit.lineNumber))
                        })
                    }
                }, query, hits.size, limit)
            }
            SearchMode.HYBRID, SearchMode.SEMANTIC -> {
                // getOrNull turns a graph without SemanticSearch into a usage error that suggests
                // keyword mode, rather than a Koin resolution exception.
                val engine = scope.graph.getOrNull<SemanticSearch>()
                    ?: throw CliFailure(CliError(
                        "internal",
                        "Semantic search is not available in this build.",
                        "Re-run with --mode keyword.",
                    ))
                // A non-positive limit skips the search and returns an empty outcome.
                val outcome = if (limit > 0) {
                    // A null semanticProviderId means no embedding provider took part. This prints
                    // a progress warning, and the payload is also flagged through
                    // semanticUnavailable.
                    engine.hybridSearch(query, directory.id, limit, null).also { outcome ->
                        if (outcome.semanticProviderId == null) {
                            ctx.progress("[search] no embedding provider; results are keyword-only.")
                        }
                    }
                } else HybridSearchOutcome(emptyList())
                // The match type is lowercased from its enum name, so the wire values follow the
                // enum constants.
                attributedSearchPayload(buildJsonObject {
                    put("mode", mode.wire)
                    put("semanticProvider", jsonOf(outcome.semanticProviderId))
                    putJsonArray("results") {
                        for (hit in outcome.results) add(buildJsonObject {
                            put("path", hit.relativePath)
                            put("match", hit.matchType.name.lowercase())
                            put("score", hit.score)
                            put("line", jsonOf(hit.startLine))
                        })
                    }
                }, query, outcome.results.size, limit, semanticUnavailable = outcome.semanticProviderId == null)
            }
        }
    }

    /**
     * Build a Context Pack for a task, scoped to the repo and fitted to the
     * budget.
     */
    private suspend fun context(scope: EmbeddedCommandScope): JsonElement {
        // The task is built from the command's positional arguments by joinedArgs.
        val task = scope.joinedArgs("task")
        val service = scope.graph.getOrNull<ContextPackService>()
            ?: throw CliFailure(CliError("internal", "The Context Pack service is not available."))
        val repo = repoPath(scope.invocation)
        // The budget defaults to 8000 when the option is absent and is passed unchanged to
        // buildPack.
        val budget = scope.invocation.intOption("budget") ?: 8000
        ctx.debug("context: scope=$repo budget=$budget")
        // The pack scope is the repo path, not the indexed directory id, so unlike search this
        // command does not first check that the repo is indexed.
        val pack = service.buildPack(task, PackScope.Project(repo), budget)
        return buildJsonObject { put("pack", pack) }
    }

    /**
     * List the registered agents, after loading any user agents from
     * `~/.seldaro/agents`. Failing to load user agents is logged, not fatal.
     */
    private suspend fun agentList(scope: EmbeddedCommandScope): JsonElement {
        val registry = scope.graph.get<AgentRegistry>()
        // Null only when the user.home property is unset, and in that case user agents are skipped
        // and only registered agents are listed.
        val userDir = System.getProperty("user.home")?.let { "$it/.seldaro/agents" }
        if (userDir != null) {
            // User agents are loaded again on every invocation before the registry is listed.
            runCatching { registry.loadUserAgents(userDir, scope.graph.get<FileSystem>()) }
                .onFailure { ctx.debug("user agents not loaded: ${it.message}") }
        }
        return buildJsonObject {
            putJsonArray("agents") {
                for (agent in registry.list()) add(buildJsonObject {
                    put("id", agent.id)
                    put("displayName", agent.displayName)
                    put("version", agent.version)
                    put("category", agent.category)
                    put("builtin", agent.isBuiltin)
                })
            }
        }
    }

    private suspend fun agentRuns(scope: EmbeddedCommandScope): JsonElement {
        // Defaults to 20 runs, widened to Long for the run store query.
        val limit = (scope.invocation.intOption("limit") ?: 20).toLong()
        val runs = scope.graph.get<AgentRunStore>().list(limit)
        return buildJsonObject {
            putJsonArray("runs") {
                for (run in runs) add(buildJsonObject {
                    put("id", run.id)
                    put("status", run.status)
                    put("source", run.source)
                    put("model", run.model)
                    put("provider", run.providerId)
                    put("startedAt", run.startedAt)
                    put("edits", run.editCount)
                    put("title", run.title)
                })
            }
        }
    }

    /**
     * IMPLEMENTED lists the ids that dispatch has a branch for, and the two lists have to be kept
     * in step. A BOOT_FREE id receives EMPTY_GRAPH, so its handler cannot resolve anything with
     * get, because a koinApplication started with no modules has no definitions. EMPTY_GRAPH is
     * created lazily on first use, apart from the global graph. UNIMPLEMENTED_WITH_REASON supplies
     * the message text that notImplemented shows for known ids this backend leaves out.
     */
    companion object {
        /** Commands this backend has a handler for. */
        val IMPLEMENTED: Set<CommandId> = setOf(
            CommandId("status"),
            CommandId("config.path"),
            CommandId("config.get"),
            CommandId("config.set"),
            CommandId("auth.whoami"),
            CommandId("auth.login"),
            CommandId("auth.logout"),
            CommandId("index.build"),
            CommandId("index.status"),
            CommandId("index.clear"),
            CommandId("search"),
            CommandId("context"),
            CommandId("agent.list"),
            CommandId("agent.run"),
            CommandId("agent.runs"),
            CommandId("edits.list"),
            CommandId("edits.show"),
            CommandId("edits.apply"),
            CommandId("edits.reject"),
            CommandId("edits.apply-all"),
            CommandId("knowledge.search"),
            CommandId("knowledge.add"),
            CommandId("knowledge.list"),
            CommandId("mcp.tools"),
            CommandId("mcp.serve"),
            CommandId("mcp.config"),
            CommandId("mcp.credential"),
            CommandId("serve"),
            CommandId("model.list"),
            CommandId("model.load"),
            CommandId("model.unload"),
            CommandId("model.pull"),
            CommandId("pack.list"),
            CommandId("pack.enable"),
            CommandId("pack.disable"),
            CommandId("policy.show"),
            CommandId("provider.list"),
            CommandId("provider.test"),
            CommandId("auth.hf-token"),
            CommandId("service.install"),
            CommandId("model.import"),
            CommandId("model.convert"),
            CommandId("model.info"),
            CommandId("model.rm"),
            CommandId("model.chat"),
            CommandId("model.compare"),
            CommandId("model.rate"),
            CommandId("train.setup"),
            CommandId("train.doctor"),
            CommandId("train.schema"),
            CommandId("train.validate"),
            CommandId("train.start"),
            CommandId("train.run"),
            CommandId("train.watch"),
            CommandId("train.list"),
            CommandId("train.status"),
            CommandId("train.logs"),
            CommandId("train.cancel"),
            CommandId("train.resume"),
            CommandId("train.retry"),
            CommandId("train.delete"),
            CommandId("dataset.add"),
            CommandId("dataset.list"),
            CommandId("dataset.compose"),
        )

        /** Commands that run without booting the shared Koin graph. */
        val BOOT_FREE: Set<CommandId> = setOf(
            CommandId("train.schema"),
            CommandId("service.install"),
        )

        /**
         * An empty Koin graph with no modules, for commands that must not boot,
         * so their handler can stay typed against [EmbeddedCommandScope].
         */
        internal val EMPTY_GRAPH: Koin by lazy { koinApplication { }.koin }

        /** Commands that are not implemented *here*, each with the reason. */
        val UNIMPLEMENTED_WITH_REASON: Map<CommandId, String> = mapOf(
            CommandId("agent.stream") to "An embedded run is synchronous and process-local, " +
                "so there is no live run in another process for this one to attach to.",
            CommandId("agent.stop") to "There is no cross-process registry of running agents " +
                "to stop; an embedded run ends when its own invocation does.",
            CommandId("provider.set") to "The active provider is in-memory state seeded from " +
                "registration order and persisted nowhere, so a CLI process would report a " +
                "switch that dies with it.",
            CommandId("policy.set") to "Org policy is fetched from the AI gateway into a " +
                "read-only flow with no local writer, and a governance rule the governed " +
                "machine can rewrite is not a control.",
        )
    }
}
