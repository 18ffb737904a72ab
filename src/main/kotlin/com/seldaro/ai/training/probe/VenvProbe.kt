package com.seldaro.ai.training.probe

import com.seldaro.ai.platform.DesktopOs
import com.seldaro.ai.training.process.ChildEnv
import com.seldaro.ai.training.process.ShortRunOutput
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import java.io.File

/**
 * Runs the trainer's two read-only CLI commands (`version`, `probe`).
 *
 * Every spawn gets the [ChildEnv] environment: the invocation's python path,
 * the `TRITON_PTXAS_PATH` value from the invocation's extra env, and HF_HOME
 * when the invocation declares one.
 */
class VenvProbe(
  private val commands: CommandRunner = CommandRunner.Default,
  private val os: DesktopOs = DesktopOs.current(),
  private val parentEnv: Map<String, String> = System.getenv(),
) {
  /** The trainer invocation structure. */
  fun argv(python: File, args: List<String>): List<String> =
    listOf(python.path, "-X", "utf8", "-u", "-m", "seldaro_trainer") + args

  /**
   * The child environment for [invocation]. `TRITON_PTXAS_PATH` from the
   * invocation's extra env is handed to the torch settings; the other extras
   * are copied as they are.
   */
  fun env(invocation: TrainerInvocation, offline: Boolean): Map<String, String> {
    // The ptxas path reaches the child only through torch(); the loop below skips that key so it
    // is not also put as a raw extra.
    val builder =
      ChildEnv.builder(parentEnv, os)
        .python(invocation.pythonPath)
        .torch(tritonPtxasPath = invocation.extraEnv[TRITON_PTXAS_PATH])
    // With no hfHome declared, no HuggingFace setting is added.
    invocation.hfHome?.let { builder.huggingFace(it.path, null) }
    // Anything else the manifest declares also rides along.
    for ((key, value) in invocation.extraEnv)
      if (key != TRITON_PTXAS_PATH) builder.put(key, value)
    // Keeps the working directory out of Python's module search path.
    builder.put(PYTHON_SAFE_PATH, "1")
    // Offline spawns keep the HuggingFace hub from reaching the network.
    if (offline) builder.put("HF_HUB_OFFLINE", "1")
    return builder.build()
  }

  /**
   * `seldaro_trainer version` — always offline; a nonzero exit is reported as
   * a failed outcome, not thrown.
   */
  suspend fun version(
    invocation: TrainerInvocation,
    timeoutMillis: Long = VERSION_TIMEOUT_MILLIS,
  ): VenvProbeOutcome<TrainerVersion> {
    val out =
      commands.run(
        argv(invocation.python, listOf("version")),
        env(invocation, offline = true),
        timeoutMillis,
        invocation.workingDir,
      )
    // The stdout of a failed run is never parsed.
    if (!out.succeeded) return VenvProbeOutcome.Failed(describe("version", out, timeoutMillis), out)
    // The whole trimmed stdout must parse as one JSON object. Invalid JSON, extra text or a
    // non-object value becomes Failed instead of throwing.
    val obj =
      runCatching { Json.parseToJsonElement(out.stdout.trim()) as? JsonObject }.getOrNull()
        ?: return VenvProbeOutcome.Failed("`seldaro_trainer version` printed no JSON document", out)
    val trainerVersion = (obj["trainer_version"] as? JsonPrimitive)?.contentOrNull
    val protocol = (obj["protocol"] as? JsonPrimitive)?.intOrNull
    // A protocol that is not an integer, such as 1.5, counts as missing. spec_revision and python
    // stay optional.
    if (trainerVersion == null || protocol == null)
      return VenvProbeOutcome.Failed(
        "`seldaro_trainer version` lacks trainer_version/protocol",
        out,
      )
    return VenvProbeOutcome.Ok(
      TrainerVersion(
        trainerVersion = trainerVersion,
        protocol = protocol,
        specRevision = (obj["spec_revision"] as? JsonPrimitive)?.intOrNull,
        python = (obj["python"] as? JsonPrimitive)?.contentOrNull,
      ),
      out,
    )
  }

  /**
   * `seldaro_trainer probe [--quick] --backend <b> [--measure-memcg]`.
   * [defaultProbeTimeoutMillis] is the app's own safety bound; Windows is
   * allotted more.
   */
  suspend fun probe(
    invocation: TrainerInvocation,
    backend: String,
    quick: Boolean,
    measureMemcg: Boolean = false,
    timeoutMillis: Long = defaultProbeTimeoutMillis(),
  ): VenvProbeOutcome<ProbeReport> {
    // Flag order is fixed: quick with backend "b" gives probe --quick --backend b.
    val args =
      buildList {
        add("probe")
        if (quick) add("--quick")
        add("--backend")
        add(backend)
        if (measureMemcg) add("--measure-memcg")
      }
    val out =
      commands.run(
        argv(invocation.python, args),
        env(invocation, offline = true),
        timeoutMillis,
        invocation.workingDir,
      )
    if (!out.succeeded) return VenvProbeOutcome.Failed(describe("probe", out, timeoutMillis), out)
    val report =
      ProbeReport.parse(out.stdout)
        ?: return VenvProbeOutcome.Failed("`seldaro_trainer probe` printed no JSON document", out)
    return VenvProbeOutcome.Ok(report, out)
  }

  /** App safety bound: Windows gets a longer probe timeout than other systems. */
  fun defaultProbeTimeoutMillis(): Long =
    if (os == DesktopOs.WINDOWS) WINDOWS_PROBE_TIMEOUT_MILLIS else PROBE_TIMEOUT_MILLIS

  private fun describe(
    what: String,
    out: ShortRunOutput,
    timeoutMillis: Long,
  ): String =
    when {
      // A spawn error takes precedence over a timeout, which takes precedence over the exit code.
      out.spawnError != null -> "`seldaro_trainer $what` could not start: ${out.spawnError}"
      // Whole seconds by integer division, so 180000 ms reads as 180 s.
      out.timedOut -> "`seldaro_trainer $what` did not finish within ${timeoutMillis / 1000} s and was killed"
      else ->
        "`seldaro_trainer $what` exited ${out.exitCode}${lastLine(out.stderrTail)?.let { ": $it" }.orEmpty()}"
    }

  /**
   * Null when stderr is all blank, so no ": " suffix is added. Otherwise the line is capped at 300
   * characters.
   */
  private fun lastLine(text: String): String? =
    text.lineSequence().lastOrNull { it.isNotBlank() }?.trim()?.take(300)

  companion object {
    const val TRITON_PTXAS_PATH = "TRITON_PTXAS_PATH"
    const val PYTHON_SAFE_PATH = "PYTHONSAFEPATH"
    // Version gets 30 s. Probes get 3 min, or 10 min on Windows.
    const val VERSION_TIMEOUT_MILLIS = 30000L
    const val PROBE_TIMEOUT_MILLIS = 180000L
    const val WINDOWS_PROBE_TIMEOUT_MILLIS = 600000L
  }
}
