package com.seldaro.ai.cli

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import java.io.File
import java.net.ConnectException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class RemoteBackend(internal val ctx: CliContext, baseUrl: String) : CliBackend {

    private val baseUrl = baseUrl.trimEnd('/')
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = false
    }

    // ---- Wire plumbing ----------------------------------------------------

    /** Ask the backend itself for a credential, unauthenticated. */
    private suspend fun fetchCredential(): String? {
        val body = orNull { callApi(HttpMethod.Get, "/v1/mcp/credential", authed = false, query = mapOf("client_id" to "seldaro-cli"), timeoutMs = 3_000) }
        return (body as? JsonObject)?.let { it.stringOrNull("token") }
    }

    private suspend fun fetchLegacyToken(): String? {
        val body = orNull { callApi(HttpMethod.Get, "/v1/mcp/token", authed = false, timeoutMs = 3_000) }
        return (body as? JsonObject)?.let { it.stringOrNull("token") }
    }

    private fun url(path: String): String = baseUrl.trimEnd('/') + path

    /**
     * Turn an error response into our uniform [CliError]. Token rejection gets its specific
     * shape; other 4xx are the caller's mistake; everything else is the app's.
     */
    private fun errorFor(status: HttpStatusCode, body: String): CliError {
        val obj = parseObjectOrNull(body)
        val err = obj?.get("error")
        val message = (err as? JsonObject)?.let { it.stringOrNull("message") }
            ?: (err as? JsonPrimitive)?.contentOrNull
            ?: body.trim().take(400).ifBlank { status.description }
        return when {
            status == HttpStatusCode.Unauthorized -> CliError(
                code = "not_authenticated",
                message = message,
                hint = "The app rejected this client's MCP credential — rotate it in Settings → MCP bearer token.",
                detail = obj,
            )
            status == HttpStatusCode.ServiceUnavailable -> CliError("internal", message,
                hint = "The app is running but this subsystem is not ready. Retry, or re-run with --local.",
                detail = obj)
            status.value in 400..499 -> CliError("bad_usage", message, detail = obj)
            else -> CliError("internal", message, detail = obj)
        }
    }

    /**
     * Walk the cause chain (at most 8 levels) to decide which [CliError] an exception
     * deserves, by type.
     */
    internal fun classify(cause: Throwable): CliError {
        var c: Throwable? = cause
        var depth = 0
        while (c != null && depth++ < 8) {
            when (c) {
                is HttpRequestTimeoutException -> return CliError(
                    "internal", "The app did not answer in time: ${c.message}",
                    hint = "Raise --timeout, or re-run with --local.",
                )
                // A failed connection means the app is unreachable.
                is ConnectException -> return unreachable(c)
            }
            c = c.cause
        }
        return CliError("internal", cause.message ?: cause::class.simpleName ?: "unknown failure")
    }

    private fun unreachable(cause: Throwable) = CliError(
        code = "app_unreachable",
        message = "Quillstone Desk is not reachable at $baseUrl (${cause.message ?: cause::class.simpleName}).",
        hint = "Start the desktop app, or re-run with --local to execute in-process.",
    )

    private suspend fun <T> orNull(block: suspend () -> T): T? = try {
        block()
    } catch (failure: ApiFailure) {
        ctx.debug("optional call failed: ${failure.error.code} ${failure.error.message}")
        null
    }

    // ---- Envelope helpers ---------------------------------------------------

    private fun parseOrNull(text: String): JsonElement? = try {
        json.parseToJsonElement(text)
    } catch (_: Exception) {
        null
    }

    internal fun parseObjectOrNull(text: String): JsonObject? = parseOrNull(text) as? JsonObject

    // ---- Argument helpers ----------------------------------------------------

    private fun requiredArg(invocation: CommandInvocation, index: Int, name: String): String =
        invocation.args.getOrNull(index)?.takeIf { it.isNotBlank() }
            ?: throw ApiFailure(CliError("bad_usage", "`${invocation.spec.invocation}` needs a <$name>."))

    private fun repoPath(invocation: CommandInvocation): String {
        // The remote default is this process's working directory.
        val given = invocation.optionOrDefault("repo") ?: "."
        return File(given).absoluteFile.normalize().path
    }

    private fun resolvePrompt(invocation: CommandInvocation): String {
        invocation.option("prompt")?.let { if (it.isNotBlank()) return it }
        invocation.option("prompt-file")?.let { path ->
            val file = File(path)
            if (!file.isFile) throw ApiFailure(CliError("bad_usage", "Prompt file not found: $path"))
            return file.readText().ifBlank { throw ApiFailure(CliError("bad_usage", "Prompt file is empty: $path")) }
        }
        throw ApiFailure(CliError("bad_usage", "`agent run` needs a prompt.", hint = "Pass --prompt <text> or --prompt-file <path>."))
    }

    /**
     * Report the given agent options that the remote /v1/agent/run does not honour.
     */
    private fun warnIgnoredAgentOptions(invocation: CommandInvocation) {
        val ignored = REMOTE_IGNORED_AGENT_OPTIONS.filter { invocation.option(it) != null }
        if (ignored.isEmpty()) return
        ctx.progress("[remote] ignoring ${ignored.joinToString(", ") { "--$it" }} — the app's " +
            "/v1/agent/run takes none of them; re-run with --local to have them honoured.")
    }

    private fun describeIndexRow(row: JsonElement): String {
        val obj = row as? JsonObject ?: return row.toString()
        val name = obj.stringOrNull("name") ?: "?"
        val mode = obj.stringOrNull("mode") ?: "?"
        val count = obj["files_reindexed"]?.jsonPrimitive?.contentOrNull?.let { "$it file(s)" }
        val detail = count
            ?: obj["error"]?.jsonPrimitive?.contentOrNull
            ?: obj["reindexed"]?.jsonPrimitive?.contentOrNull?.let { "reindexed=$it" }
            ?: ""
        return "$name ($mode) $detail".trim()
    }

    internal fun firstLine(text: String): String {
        val line = (text.lineSequence().firstOrNull { it.isNotBlank() } ?: "").trim()
        return if (line.length <= 100) line else line.take(100) + "…"
    }

    internal fun JsonObject.stringOrNull(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString || it.contentOrNull != null }?.contentOrNull

    private companion object {
        // Agent options that the remote run endpoint does not honour.
        val REMOTE_IGNORED_AGENT_OPTIONS = emptyList<String>()
    }
}
