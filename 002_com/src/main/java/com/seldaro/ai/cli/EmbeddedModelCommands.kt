package com.seldaro.ai.cli

import com.seldaro.ai.ai.LocalModelCatalog
import com.seldaro.ai.ai.ModelRegistry
import com.seldaro.ai.engine.DownloadFailure
import com.seldaro.ai.engine.EngineClient
import com.seldaro.ai.engine.LocalModelManager
import com.seldaro.ai.engine.ModelDownloadState
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

// ── model list ──────────────────────────────────────────────────────────

internal fun modelList(): JsonElement = buildJsonObject {
  putJsonArray("models") {
    ModelRegistry.all.forEach { m ->
      addJsonObject {
        put("id", m.id)
        put("provider", m.provider)
        put("context", m.contextWindowTokens)
        put("tools", m.supportsTools)
        put("displayName", m.displayName)
      }
    }
  }
}

// ── model load / unload ─────────────────────────────────────────────────
//
// Both drive the local inference engine on 127.0.0.1:8089. If nothing is
// listening on that port the command fails before any request is made.

/**
 * `model load <id>` — ask the local engine to load a model.
 *
 * Fails with `internal` when no engine is running or the engine refuses the id.
 */
internal suspend fun modelLoad(scope: EmbeddedCommandScope): JsonElement = engineModelAction(scope, load = true)

/**
 * `model unload <id>` — ask the local engine to unload a model.
 */
internal suspend fun modelUnload(scope: EmbeddedCommandScope): JsonElement = engineModelAction(scope, load = false)

/**
 * The `model load` / `model unload` driver.
 *
 * **Reachability is the capability check here, not a mode check.**
 */
private suspend fun engineModelAction(scope: EmbeddedCommandScope, load: Boolean): JsonElement {
  val id = scope.arg(0, "modelId")
  val verb = if (load) "load" else "unload"

  // The port is probed before the EngineClient is resolved, so no request is attempted when the
  // engine is down.
  if (!tcpReachable(8089)) {
    throw CliFailure(
      CliError(
        code = "internal",
        message = "Nothing is listening on 127.0.0.1:8089 — the local " +
          "inference engine is not running, so there is nothing to $verb into.",
        fix = "Start the desktop app (it launches the engine), or run without a " +
          "local engine — cloud providers need neither `model load` nor an engine.",
      ),
    )
  }

  val client = scope.graph.scopeRegistry.rootScope.get<EngineClient>()
  scope.progress("[model] asking the engine to $verb $id")

  // A false result means the engine answered but declined; it is reported separately from being
  // unreachable.
  val accepted = if (load) client.loadModel(id) else client.unloadModel(id)
  if (!accepted) {
    throw CliFailure(
      CliError(
        code = "internal",
        message = "The engine refused to $verb '$id'.",
        fix = if (load) {
          "Check the model is installed (`seldaro model pull $id`) and that its " +
            "id matches a catalogue entry."
        } else {
          "Check the id — the engine only unloads a model it currently holds."
        },
      ),
    )
  }

  return buildJsonObject {
    put("model", id)
    put("status", if (load) "loaded" else "unloaded")
    put("loaded", load)
  }
}

// ── model pull ──────────────────────────────────────────────────────────

/**
 * `model pull <id>` — download and install a local model from the catalogue.
 *
 * Progress is emitted through [scope] both as structured events and as
 * human-readable progress lines.
 */
internal suspend fun modelPull(scope: EmbeddedCommandScope): JsonElement {
  val id = scope.arg(0, "modelId")

  val localModelManager = scope.graph.scopeRegistry.rootScope.get<LocalModelManager>()
  if (!localModelManager.isSupported()) {
    throw CliFailure(
      CliError(
        code = "internal",
        message = "This build cannot install local models.",
        fix = "Local inference is desktop-only; use a cloud provider (`seldaro provider list`).",
      ),
    )
  }

  // The catalogue is only consulted once the build supports local installs, so unsupported builds
  // report that rather than an unknown id.
  val entry = LocalModelCatalog.findById(id)
    ?: throw CliFailure(
      CliError(
        code = "bad_usage",
        message = "'$id' is not in the local model catalogue.",
        fix = "Run `seldaro model list` for the ids this build knows about.",
      ),
    )

  scope.progress("[model] pulling ${entry.displayName} (${formatBytes(entry.sizeBytes)}) — ${entry.license.display}")

  // Starting at -1 means the first Downloading state always emits, even at 0%.
  var lastPercent = -1
  var failure: ModelDownloadState.Error? = null
  var ready = false
  var readyBytes = 0L

  localModelManager.download(id).collect { state ->
    when (state) {
      is ModelDownloadState.Downloading -> {
        readyBytes = state.downloadedBytes
        // Throttle to whole-percent changes.
        val percent = (state.progress * 100).toInt().coerceIn(0, 100)
        if (percent != lastPercent) {
          lastPercent = percent
          scope.event(
            buildJsonObject {
              put("model", id)
              put("phase", "downloading")
              put("percent", percent)
              put("downloadedBytes", state.downloadedBytes)
              put("totalBytes", state.totalBytes)
              put("etaMs", state.etaMs)
            },
          )
          scope.progress("[model] $percent% (${formatBytes(state.downloadedBytes)})")
        }
      }
      ModelDownloadState.Checking, ModelDownloadState.Verifying, ModelDownloadState.Extracting -> {
        // The phase name is the state object's class name lowercased, e.g. Verifying becomes
        // "verifying". An unnamed class gives an empty phase.
        val phase = (state::class.simpleName ?: "").lowercase()
        scope.event(
          buildJsonObject {
            put("model", id)
            put("phase", phase)
          },
        )
        scope.progress("[model] $phase\u2026")
      }
      // Ready and Error only record the outcome; collection continues until the flow completes,
      // and the verdict is acted on afterwards.
      ModelDownloadState.Ready -> ready = true
      is ModelDownloadState.Error -> failure = state
      ModelDownloadState.Idle -> Unit
    }
  }

  // Failure is checked before ready, so a flow that emitted both Error and Ready is reported as a
  // failure.
  failure?.let { error ->
    val retryHint = when (error.cause) {
      DownloadFailure.Integrity ->
        "Do not retry — the pinned checksum does not match the published artifact. " +
          "Report the model id; the catalogue pin needs fixing."
      DownloadFailure.Unsupported ->
        "The artifact is not in an installable weight format; nothing to retry."
      else -> "Transient — re-run `seldaro model pull $id`."
    }
    throw CliFailure(
      CliError(
        code = "internal",
        message = "Downloading '$id' failed: ${error.message}",
        fix = retryHint,
      ),
    )
  }

  // Neither Ready nor Error means the Flow ended without a verdict; that must
  // not be reported as an install.
  if (!ready) {
    throw CliFailure(
      CliError(
        code = "internal",
        message = "The download of '$id' ended without reporting success or failure.",
        fix = "Re-run with --verbose; if it repeats, the install is not completing.",
      ),
    )
  }

  scope.progress("[model] ${entry.displayName} installed")

  return buildJsonObject {
    put("model", id)
    put("displayName", entry.displayName)
    put("status", "ready")
    // If no Downloading state ever arrived, readyBytes is still 0 and the catalogue size is
    // reported instead.
    put("bytes", readyBytes.takeIf { it > 0 } ?: entry.sizeBytes)
    put("license", entry.license.display)
    put("sha256", entry.sha256)
  }
}

/** Human byte-size (e.g. "4.2 GB") — display only; `--json` carries raw counts. */
internal fun formatBytes(bytes: Long): String {
  if (bytes < 1024) return "$bytes B"
  val units = listOf("KB", "MB", "GB", "TB")
  var value = bytes.toDouble() / 1024
  var unit = 0
  // Values stop scaling at TB, so anything larger is shown as a large TB count.
  while (value >= 1024 && unit < units.lastIndex) {
    value /= 1024
    unit++
  }
  // This truncates rather than rounds to one decimal. 1536 bytes gives "1.5 KB", but 2047 bytes
  // gives "1.9 KB".
  return "${(value * 10).toLong() / 10.0} ${units[unit]}"
}
