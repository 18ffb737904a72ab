package com.seldaro.ai.cli

import com.seldaro.ai.agent.McpClientCredential
import com.seldaro.ai.agent.McpClientCredentialStore
import com.seldaro.ai.agent.ToolSurfaceId
import com.seldaro.ai.mcp.HttpMcpServer
import com.seldaro.ai.mcp.McpCallerIdentity
import com.seldaro.ai.mcp.McpClientProfile
import com.seldaro.ai.mcp.McpClientProfiles
import com.seldaro.ai.mcp.McpMergeStrategy
import com.seldaro.ai.mcp.McpTransport
import com.seldaro.ai.mcp.OsId
import com.seldaro.ai.mcp.ToolDispatcher
import com.seldaro.ai.mcp.currentOs
import com.seldaro.ai.mcp.parentKeyFor
import com.seldaro.ai.mcp.stdioPrincipal
import com.seldaro.ai.platform.CredentialStorage

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

// The name under which `mcp serve --stdio` claims the process stdout.
const val STDIO_CLAIMANT = "mcp serve --stdio"

// HTTP clients are configured with a URL, so their entry carries no command.
private const val HTTP_CLIENTS_NEED_NO_COMMAND = ""

// The launcher flag every command-launching client entry passes in `args`.
private const val STDIO_FLAG = "--mcp-stdio"

// Pretty-printed, because the `config` value is meant to be pasted into a
// client's configuration file.
private val CONFIG_JSON = Json { prettyPrint = true; prettyPrintIndent = "  " }

/**
 * `seldaro mcp tools` — print the MCP catalogue from the tool dispatcher's
 * `listTools()`.
 */
fun mcpTools(scope: EmbeddedCommandScope): JsonElement {
    return buildJsonObject {
        putJsonArray("tools") {
            // Tools are emitted in the order listTools returns them.
            for (tool in scope.graph.get<ToolDispatcher>().listTools()) {
                addJsonObject {
                    put("name", tool.name)
                    put("kind", tool.classification.kind.name)
                    put("description", tool.description)
                }
            }
        }
    }
}

/**
 * `seldaro mcp credential` — make sure the CLI client holds its own bearer
 * credential and hand it over, issuing one if none is on file.
 */
fun mcpCredential(scope: EmbeddedCommandScope): JsonElement {
    val store = scope.graph.get<McpClientCredentialStore>()

    // Adopt the legacy shared token if it is still present; a failure here
    // is only reported at debug level.
    runCatching { store.migrateLegacyToken() }.onFailure { scope.debug("legacy MCP token adoption skipped: ${it.message}") }

    val clientId = "seldaro-cli"
    // Legacy entries are excluded, so the shared token is never handed out as the CLI's own; if
    // several match, the first listed wins.
    val credential: McpClientCredential = store.list().firstOrNull { it.clientId == clientId && !it.legacy }
        ?: store.issue(clientId).also {
            scope.progress("[mcp] issued a new credential for '$clientId'.")
        }
    // The list is read again, so a credential issued just above is included.
    val legacyStillAccepted = store.list().any { it.legacy }
    if (legacyStillAccepted) {
        scope.progress("[mcp] the legacy shared bearer token is still accepted on this machine; revoke it in Settings once every client holds its own credential.")
    }
    // Port and URL are constants: this command does not check whether a
    // server is actually listening.
    return buildJsonObject {
        put("client_id", credential.clientId)
        put("token_id", credential.tokenId)
        put("token", credential.secret)
        put("expires_at", credential.expiresAtMs)
        put("port", 19281)
        put("url", "http://localhost:19281/")
        put("legacy_token_present", legacyStillAccepted)
    }
}

/**
 * `seldaro mcp config --client <name>` — the ready-to-paste configuration
 * block for one MCP client.
 *
 * Read-only: the block is returned as a JSON document string together with
 * the path of the client's configuration file; nothing is written. Without
 * `--client` it lists the known clients instead.
 *
 * The token is the CLI's own credential, obtained exactly as
 * `mcp credential` would hand it over.
 */
fun mcpConfig(scope: EmbeddedCommandScope): JsonElement {
    // Trimming and lowercasing make matching case-insensitive; a blank value after trimming lists
    // the clients instead of failing.
    val requested = scope.invocation.option("client")?.trim()?.lowercase()
    val os = currentOs()
    val profiles = McpClientProfiles.all

    if (requested.isNullOrEmpty()) {
        scope.progress("[mcp] pass --client <name> for one client's configuration block.")
        return buildJsonObject {
            putJsonArray("clients") {
                for (p in profiles) addJsonObject {
                    put("client", clientAlias(p))
                    put("name", p.displayName)
                    put("transport", p.transport.name.lowercase())
                    put("configPath", jsonOf(p.configPathByOs[os]))
                    // `supported` is true exactly when this OS has a config path, the same test
                    // that rejects the client below.
                    put("supported", p.configPathByOs[os] != null)
                }
            }
        }
    }

    val descriptor = profiles.firstOrNull {
        // Aliases are already lowercase, so only the display name needs lowercasing to match.
        clientAlias(it) == requested || it.displayName.lowercase() == requested
    } ?: throw CliFailure(
        CliError(
            code = "bad_usage",
            message = "Unknown MCP client '$requested'.",
            hint = "Known: ${profiles.joinToString(", ") { clientAlias(it) }}",
        ),
    )
    // Both the alias lookup and the OS check fail before any credential is fetched, so an unknown
    // or unsupported client never causes one to be issued.
    val configPath = descriptor.configPathByOs[os] ?: throw CliFailure(
        CliError(
            code = "bad_usage",
            message = "${descriptor.displayName} has no MCP configuration file on ${os.name.lowercase()}.",
            hint = "Use a client this OS supports: " +
                profiles.filter { it.configPathByOs[os] != null }.joinToString(", ") { clientAlias(it) },
        ),
    )

    // Going through mcpCredential means this command may issue a credential and print its progress
    // lines, exactly as `mcp credential` does.
    val credential = mcpCredential(scope)
    // The cast holds because mcpCredential always returns a JsonObject with a string "token";
    // orEmpty only matters if that key were absent.
    val token = (credential as JsonObject)["token"]?.let { (it as JsonPrimitive).content }.orEmpty()
    // Only stdio clients need a launcher; HTTP shapes ignore `command`, so their block can be
    // built on an install without one.
    val command = if (descriptor.transport == McpTransport.STDIO) {
        resolveAppLauncher() ?: throw CliFailure(appLauncherMissing(descriptor, os))
    } else {
        HTTP_CLIENTS_NEED_NO_COMMAND
    }

    val entry = buildClientEntry(descriptor.mergeStrategy, command, token)
    val document = buildJsonObject {
        // The entry always sits under the key "seldaro-ai", inside whatever parent key the
        // client's strategy uses.
        put(parentKeyFor(descriptor.mergeStrategy), buildJsonObject { put("seldaro-ai", entry) })
    }
    return buildJsonObject {
        put("client", clientAlias(descriptor))
        put("name", descriptor.displayName)
        put("transport", descriptor.transport.name.lowercase())
        put("configPath", configPath)
        put("restartHint", descriptor.restartHint)
        // `config` is a string rather than a nested object, so it can be printed and pasted
        // verbatim.
        put("config", CONFIG_JSON.encodeToString(JsonObject.serializer(), document))
    }
}

/**
 * `seldaro mcp serve` — bind the MCP catalogue to a transport.
 *
 * Over HTTP (the default) it starts the `HttpMcpServer` on port 19281, waits
 * for a stop request and then stops the server. `--stdio` is handled by
 * [mcpServeStdio].
 */
suspend fun mcpServe(scope: EmbeddedCommandScope): JsonElement {
    val stdio = scope.invocation.flag("stdio")
    // The refusal is checked before the transport is chosen, so it applies to both stdio and HTTP.
    sharedUsageRefusal(scope.invocation)?.let { throw CliFailure(it) }
    if (stdio) return mcpServeStdio(scope)

    // Over HTTP the client id comes with each connection, so the option is
    // only reported, not applied.
    scope.invocation.option("client-id")?.takeIf { it.isNotBlank() }?.let {
        scope.progress(
            "[mcp] --client-id '$it' is not applied over HTTP; the tool ceiling " +
                "is resolved per connection from the X-Mcp-Client-Id header.",
        )
    }
    val server = scope.graph.get<HttpMcpServer>()
    server.start()
    // A failed start is detected here rather than by an exception, with the server's own message
    // preferred when it gives one.
    if (!server.isRunning) {
        throw CliFailure(
            CliError(
                code = "internal",
                message = server.errorMessage ?: "The MCP server did not start.",
                hint = "Port 19281 is most likely held by the running desktop app, which " +
                    "already serves MCP there — check with `seldaro status`.",
            ),
        )
    }
    // Without a resolved port the URL falls back to 19281, the same port the config blocks and
    // `mcp credential` hard-code.
    val port = server.resolvedPort ?: 19281
    val url = "http://127.0.0.1:$port/"
    scope.progress("[mcp] serving on $url — Ctrl-C to stop")
    val listening = buildJsonObject {
        put("state", "listening")
        put("transport", "http")
        put("port", port)
        put("url", url)
    }
    scope.event(listening)

    // Block until a stop request arrives, then stop the server before
    // returning so its listener is not left bound to the port.
    val drain = ShutdownDrain()
    try {
        drain.awaitStopRequest()
        server.stop()
        scope.progress("[mcp] stopped")
        return buildJsonObject {
            put("state", "stopped")
            put("transport", "http")
            put("port", port)
        }
    } finally {
        // These two steps run however the wait ends, including when the wait throws and the server
        // is never stopped.
        drain.handlerFinished()
        drain.close()
    }
}

/**
 * `mcp serve --stdio`, served within this process over its own stdin and
 * stdout. The session ends when the client closes stdin or a stop request
 * arrives.
 */
private suspend fun mcpServeStdio(scope: EmbeddedCommandScope): JsonElement {
    // The launcher has to have offered the process stdout to this command.
    val channel = ExclusiveStdout.claim(STDIO_CLAIMANT)
        ?: throw CliFailure(
            CliError(
                code = "internal",
                message = "`$STDIO_CLAIMANT` reached its handler without the process stdout. " +
                    "`SeldaroCliMain.runOnBackend` offers it only when `claimsExclusiveStdout` " +
                    "is true for the parsed invocation AND the selected backend supports the " +
                    "command, so the two have come apart.",
                hint = "This is a bug in seldaro, not in the invocation — serve the same " +
                    "catalogue over `seldaro mcp serve --http` meanwhile and report the " +
                    "command you ran.",
            )
        )

    // A blank or whitespace-only client id is treated the same as no id.
    val clientId = scope.invocation.option("client-id")?.trim()?.takeIf { it.isNotBlank() }
    val credentials = scope.graph.get<CredentialStorage>()

    // The caller identity every tool call of this session is checked against.
    val principal = stdioPrincipal(clientId, credentials::get)
    val identity = scope.graph.get<McpCallerIdentity>()
    // The identity is adopted before runStdio starts, so no tool call of this session runs without
    // it.
    identity.adopt(ToolSurfaceId.MCP_STDIO, principal, clientId)

    // A principal without a token id is reported as anonymous.
    scope.progress(
        "[mcp] stdio transport — client=${clientId ?: "<unidentified>"}, " +
            if (principal.tokenId != null) "identity=credentialed" else "identity=anonymous",
    )

    scope.event(
        buildJsonObject {
            put("state", "listening")
            put("transport", "stdio")
            put("client", jsonOf(clientId))
        },
    )

    val server = scope.graph.get<HttpMcpServer>()
    // Completed by the pipe once the client closes our stdin.
    val clientGone = CompletableDeferred<Unit>()

    // The server works on the process's standard streams, so they are handed
    // to it and restored afterwards.
    val realStdout = System.out
    val realStdin = System.`in`
    // The finally block puts the real streams back even if runStdio throws, so later output in
    // this process does not keep going to the client.
    try {
        System.setOut(channel)
        // clientGone may be completed more than once by the pipe; CompletableDeferred ignores
        // every completion after the first.
        System.setIn(ClientPipe(realStdin) { clientGone.complete(Unit) })
        // The stream work runs on Dispatchers.IO rather than on the caller's dispatcher.
        withContext(Dispatchers.IO) { server.runStdio(clientId) }
    } finally {
        // The flush comes before stdout is restored, so anything the server buffered still reaches
        // the claimed channel rather than the real stdout.
        channel.flush()
        System.setOut(realStdout)
        System.setIn(realStdin)
    }

    scope.progress("[mcp] serving over stdio — the client owns this process; it ends when the client closes our stdin, or on Ctrl-C or SIGTERM")
    val drain = ShutdownDrain()
    try {
        val end = awaitStdioSessionEnd(drain, clientGone)
        scope.progress("[mcp] stopped — ${end.reason}")
        return buildJsonObject {
            put("state", "stopped")
            put("transport", "stdio")
            put("client", jsonOf(clientId))
        }
    } finally {
        drain.handlerFinished()
        drain.close()
    }
}

/**
 * Waits for whichever comes first: a stop request on [drain] or the client
 * closing its stdin.
 */
suspend fun awaitStdioSessionEnd(
    drain: ShutdownDrain,
    clientClosedStdin: Deferred<Unit>,
): StdioSessionEnd = coroutineScope {
    // Started undispatched so the wait on the stop request is registered
    // before this function suspends.
    val signalled = async(start = CoroutineStart.UNDISPATCHED) {
        drain.awaitStopRequest()
    }
    return@coroutineScope try {
        // select is biased toward its first clause, so if both are ready at once the result is
        // PROCESS_SIGNAL.
        select<StdioSessionEnd> {
            signalled.onAwait { StdioSessionEnd.PROCESS_SIGNAL }
            clientClosedStdin.onAwait { StdioSessionEnd.CLIENT_CLOSED_STDIN }
        }
    } finally {
        // Without this cancel, coroutineScope would wait for the stop-request child forever
        // whenever the client closing stdin wins the select.
        signalled.cancel()
    }
}

/**
 * The error for a stdio client when no app launcher is installed, with the
 * ways to go on from there.
 */
fun appLauncherMissing(
    profile: McpClientProfile,
    os: OsId,
): CliError {
    // The HTTP clients supported on this OS, which need no launcher.
    val alternatives = McpClientProfiles.all
        .filter { it.transport == McpTransport.HTTP && it.configPathByOs[os] != null }
        .joinToString(", ") { clientAlias(it) }
    // If no HTTP client has a config path on this OS, option (3) ends with an empty list.
    return CliError(
        code = "app_launcher_missing",
        message =
            "${profile.displayName} connects over stdio, which needs the Seldaro AI app " +
                "launcher — the binary that answers `--mcp-stdio` — and this install has none " +
                "beside it.",
        hint =
            "Three ways on, cheapest first. (1) This install serves stdio itself: point " +
                profile.displayName +
                " at your `seldaro` launcher with \"args\": [\"mcp\", \"serve\", \"--stdio\", \"--local\", \"--client-id\", \"" +
                clientAlias(profile) +
                "\"] — `--local` is not optional there, because without it the backend probe would hand " +
                "the command to a running desktop app that has no route for it, and the path has to be " +
                "yours, because a CLI started through bin/seldaro cannot read its own launcher path back " +
                "out of the process table. (2) Install the Seldaro AI desktop app, or put its launcher on " +
                "PATH if it is installed elsewhere, and re-run this command for a block that needs no " +
                "editing. (3) Use a client that speaks HTTP and needs no launcher at all: " +
                alternatives + ".",
    )
}

/** The client's alias on the command line: its id, lowercased, with dashes. */
fun clientAlias(profile: McpClientProfile): String {
    // For example, an id named SOME_CLIENT becomes "some-client".
    val base = profile.id.name.lowercase()
    return base.replace('_', '-')
}

/**
 * One client's server entry, in the shape that client reads.
 *
 * The block stands alone and carries its own token, because the user copies
 * it into their own file.
 */
fun buildClientEntry(
    strategy: McpMergeStrategy,
    command: String,
    bearerToken: String,
): JsonObject {
    // The URL does not follow a server's resolved port; it always names 19281.
    val url = "http://localhost:19281/"
    return when (strategy) {
        // Cursor takes the URL itself; the token is the `Authorization` header.
        McpMergeStrategy.CURSOR_SHAPE -> buildJsonObject {
            put("url", url)
            put(
                "headers",
                buildJsonObject { put("Authorization", "Bearer $bearerToken") },
            )
        }

        // Claude Code: an SSE entry with the token in its `Authorization` header.
        McpMergeStrategy.CLAUDE_CODE_SHAPE -> buildJsonObject {
            put("type", "sse")
            put("url", url)
            put(
                "headers",
                buildJsonObject { put("Authorization", "Bearer $bearerToken") },
            )
        }

        // These clients launch the app with `--mcp-stdio`; the token is
        // passed in the launched process's environment.
        McpMergeStrategy.CLAUDE_DESKTOP_SHAPE,
        McpMergeStrategy.ZED_SHAPE,
        McpMergeStrategy.CONTINUE_SHAPE,
        -> buildJsonObject {
            put("command", command)
            // The launcher gets exactly one argument, with no client id.
            put("args", JsonArray(listOf(JsonPrimitive(STDIO_FLAG))))
            put(
                "env",
                buildJsonObject { put("SELDARO_MCP_TOKEN", bearerToken) },
            )
        }

        // The same launcher entry, without a token.
        McpMergeStrategy.WINDSURF_SHAPE,
        McpMergeStrategy.CLINE_SHAPE,
        -> buildJsonObject {
            put("command", command)
            put("args", JsonArray(listOf(JsonPrimitive(STDIO_FLAG))))
        }
    }
}
