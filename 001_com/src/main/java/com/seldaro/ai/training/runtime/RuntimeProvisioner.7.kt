package com.seldaro.ai.training.runtime

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.ai.platform.DesktopOs
import com.seldaro.ai.training.ProvisionProgress
import com.seldaro.ai.training.TrainerRuntime
import java.io.File
import java.io.IOException
import kotlinx.coroutines.channels.ProducerScope

@StabilityInferred(parameters = 0)
public class RuntimeProvisioner constructor(
  private val bundle: TrainerBundle,
  private val parentEnv: Map<String, String>,
  private val timeouts: ProvisionTimeouts,
  private val os: DesktopOs,
) : TrainerRuntime {

  internal inner class Run(
    val out: ProducerScope<ProvisionProgress>,
    private val layout: TrainingLayout,
    private val store: RuntimeStateStore,
  ) {
    suspend fun uvVersionMatches(tool: UvTool, pins: RuntimePins): Boolean {
      val probe = tool.run(listOf("--version"), timeouts.uvVersionMillis)
      // The version must follow "uv" as a whole word, so a pin of 0.4.1 does not match 0.4.10. A
      // probe that fails never matches, whatever it prints.
      return probe.succeeded &&
        (Regex("\\buv\\s+${Regex.escape(pins.uv.version)}\\b") in probe.stdout)
    }

    /** Installs the pinned CPython into the managed tree with uv, or reuses the recorded one. */
    suspend fun python(uv: UvTool, pins: RuntimePins): File {
      val want = pins.python.version
      begin(ProvisionStep.PYTHON, "CPython $want")
      // A recorded interpreter of the pinned version is reused while it still exists
      // inside the managed Python directory.
      val recorded = store.read().python
      // A record whose file is gone, or lies outside the managed directory, falls through to a
      // fresh install instead of being trusted.
      if (recorded != null && recorded.version == want && File(recorded.path).isFile && insidePythonDir(File(recorded.path))) {
        out.send(ProvisionStep.PYTHON.progress("CPython $want already installed"))
        return File(recorded.path)
      }
      val install = buildList {
        addAll(listOf("python", "install", want, "--no-bin", "--no-config"))
        // keeps uv from registering the interpreter in the Windows registry
        if (os == DesktopOs.WINDOWS) add("--no-registry")
      }
      val installed = uv.run(install, timeouts.pythonInstallMillis)
      if (!installed.succeeded) {
        throw ProvisionFailure(
          code = "python_install_failed",
          reason = installed.why("uv python install $want", timeouts.pythonInstallMillis),
          step = ProvisionStep.PYTHON,
          retryable = true,
          log = installed.tail(),
        )
      }
      // Downloads are disabled so find only reports an interpreter already on disk, not a new
      // fetch.
      val find = uv.run(
        listOf(
          "python",
          "find",
          want,
          "--managed-python",
          "--no-project",
          "--no-config",
          "--no-python-downloads",
        ),
        timeouts.pythonFindMillis,
      )
      // The last non-empty line, after pythonLine, is taken as the path. Empty output leaves it
      // null and ends in the retryable failure below.
      val path = find.stdout.lineSequence().map { pythonLine(it) }.lastOrNull { it.isNotEmpty() }
      val interpreter = path?.let(::File)
      if (find.succeeded && interpreter != null) {
        // An interpreter outside the managed tree is rejected as non-retryable rather than used.
        if (!interpreter.isFile || !insidePythonDir(interpreter)) {
          throw ProvisionFailure(
            code = "python_install_failed",
            reason = "uv found CPython $want at $path, outside the managed ${layout.pythonDir}; " +
              "the system Python is never used",
            step = ProvisionStep.PYTHON,
            retryable = false,
          )
        }
        val now = now()
        // State is recorded only after the path is verified, so the reuse check above can trust it
        // on a later run.
        store.update(now) { state -> pythonState(want, interpreter, now, state) }
        return interpreter
      }
      throw ProvisionFailure(
        code = "python_install_failed",
        reason = find.why("uv python find $want", timeouts.pythonFindMillis),
        step = ProvisionStep.PYTHON,
        retryable = true,
        log = find.tail(),
      )
    }

    /** True when [file] lies inside the managed Python directory, by its normalized absolute path or else by its canonical path; a path that cannot be resolved counts as outside. */
    private fun insidePythonDir(file: File): Boolean {
      val root = runCatching { layout.pythonDir.canonicalFile }.getOrNull() ?: return false
      val f = runCatching { file.absoluteFile.normalize() }.getOrNull() ?: return false
      // The cheap lexical check runs first. The canonical check then catches paths that reach the
      // tree through links. The appended separator stops a sibling directory sharing the prefix
      // from counting as inside.
      if (f.path.startsWith(layout.pythonDir.absoluteFile.normalize().path + File.separator)) return true
      return runCatching { f.canonicalPath.startsWith(root.path + File.separator) }.getOrDefault(false)
    }

    suspend fun trainer(): ExtractedBundle {
      begin(ProvisionStep.TRAINER, "extracting the trainer bundle")
      val extracted = try {
        bundle.extract(layout)
      } catch (failure: BundleCorruptException) {
        throw ProvisionFailure(
          code = "bundle_corrupt",
          reason = failure.message ?: "bundle_corrupt",
          step = ProvisionStep.TRAINER,
          retryable = false,
        )
      } catch (failure: IOException) {
        throw ProvisionFailure("venv_create_failed", "cannot write the trainer under ${layout.trainerRoot}: ${failure.message}", ProvisionStep.TRAINER, retryable = true)
      }
      // A repaired bundle still proceeds; it is only reported as a warning.
      extracted.repaired?.let { finding ->
        out.send(
          ProvisionProgress.Warning(
            code = "bundle_corrupt",
            reason = "the extracted trainer had changed (${finding.describe()}); it was moved to " +
              "${extracted.quarantined} and re-extracted from the app",
          ),
        )
      }
      TrainerBundle.devOverride(parentEnv)?.let { override ->
        out.send(ProvisionStep.TRAINER.progress("SELDARO_TRAINER_SRC=$override overrides the bundled trainer (dev_override)"))
      }
      val m = extracted.manifest
      val now = now()
      store.update(now) { state -> trainerState(m, extracted, now, state) }
      return extracted
    }
  }
}
