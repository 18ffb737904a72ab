package com.seldaro.ai.cli

import androidx.compose.runtime.internal.StabilityInferred
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

@StabilityInferred(parameters = 0)
internal class RemoteBackend(
  private val ctx: CliContext,
  private val baseUrl: String,
) : CliBackend {
  // --- status: aggregated from the running app ------------------------------

  private suspend fun status(out: Emitter) {
    // GET /v1/status is called without authentication.
    val appStatus = callApi(HttpMethod.Get, "/v1/status", authenticated = false)
    // /v1/health is the engine probe.
    // A failure here means "engine not running", not "command failed".
    val engineRunning = orNull { callApi(HttpMethod.Get, "/v1/health", authenticated = false) } != null

    // Authentication and workspace totals are not reported over HTTP, so
    // they are left as null.
    val result = buildJsonObject {
      put("backend", "remote")
      put("toolSurface", "LOCAL_API")
      put("version", JsonNull)
      put("sdkVersion", JsonNull)
      put("endpoint", baseUrl)
      put("appRunning", true)
      put("localApi", "running")
      put("mcpServer", JsonNull)
      put("engine", if (engineRunning) "running" else "unavailable")
      put("authenticated", JsonNull)
      put("account", JsonNull)
      put("provider", JsonNull)
      put("indexedProjects", JsonNull)
      put("indexedFiles", JsonNull)
      put("indexedSymbols", JsonNull)
      put("stagedEdits", JsonNull)
      put("server", appStatus)
    }
    // Unknown values are written as JsonNull rather than left out, so every key is present for
    // this check.
    requireStatusShape(kind, result.keys)
    out.result(result)
  }

  // --- index: reindex via the running app ------------------------------------

  private suspend fun indexBuild(invocation: CommandInvocation, out: Emitter) {
    val path = repoPath(invocation)
    val full = invocation.flag("force")
    // A missing, zero or negative timeout falls back to 1,800,000 ms (30 minutes); for example,
    // --timeout 5 gives 300,000 ms.
    val timeout = invocation.intOption("timeout")
    // The whole time budget is used as the request timeout; the option is in minutes.
    val budgetMs = if (timeout != null && timeout > 0) timeout.toLong() * 60_000L else 1_800_000L
    ctx.progress(
      "[remote] reindexing ${path} (${if (full) "full" else "diff"}) — the app " +
        "reports no mid-pass progress over HTTP",
    )
    val body = buildJsonObject {
      put("directory", path)
      put("full", full)
    }
    val response = callApi(
      HttpMethod.Post,
      "/v1/index/reindex",
      authenticated = true,
      body = body,
      timeoutMs = budgetMs,
    )
    // A non-object response or an absent "directories" key yields no rows. jsonArray throws if the
    // key holds JSON null or a non-array value.
    val directories = (response as? JsonObject)?.get("directories")?.jsonArray.orEmpty()
    // Each row is reported as progress and emitted as an event before the whole response is
    // emitted as the result.
    for (directory in directories) {
      ctx.progress("[index] ${describeIndexRow(directory)}")
      out.event(directory)
    }
    out.result(response)
  }

  // --- agent run: the app's agent endpoint -----------------------------------

  private suspend fun agentRun(invocation: CommandInvocation, out: Emitter) {
    val prompt = resolvePrompt(invocation)
    // A blank --model counts as absent.
    val model = invocation.option("model")?.takeIf { it.isNotBlank() }
      ?: throw ApiFailure(
        CliError(
          "bad_usage",
          "The running app requires an explicit model for an agent run.",
          "Pass --model <id> (see `exampleco model list`), or re-run with --local.",
        ),
      )
    warnIgnoredAgentOptions(invocation)

    val body = buildJsonObject {
      put("prompt", prompt)
      put("model", model)
      put("directory", repoPath(invocation))
      // The agentId key is left out when --agent is missing or blank.
      invocation.option("agent")?.takeIf { it.isNotBlank() }?.let { put("agentId", it) }
    }
    val submitted = callApi(
      HttpMethod.Post,
      "/v1/agent/run",
      authenticated = true,
      body = body,
      // Identifies the CLI as the caller of the run.
      headers = mapOf("X-Seldaro-Client" to "exampleco-cli"),
    )
    // A JSON null task_id also counts as missing, because contentOrNull returns null for it.
    // jsonPrimitive throws if task_id is an object or an array.
    val taskId = (submitted as? JsonObject)?.get("task_id")?.jsonPrimitive?.contentOrNull
      ?: throw ApiFailure(
        CliError(
          "internal",
          "The app accepted the run but returned no task_id.",
          "Check the desktop app version; `task_id` has been in the contract since 1.4.",
        ),
      )
    ctx.progress("[remote] run $taskId started")
    streamRun(taskId, out)
  }

}
