package com.seldaro.ai.training.runtime

import com.russhwolf.settings.Settings
import com.seldaro.ai.platform.AppDirs
import com.seldaro.ai.platform.AppDirsEnvironment
import com.seldaro.ai.platform.DesktopOs
import java.io.File

/**
 * Where Trainer environments live: a top-level **`training`** directory
 * below the seldaro home. Resolution precedence:
 *
 * 1. `SELDARO_TRAINING_DIR` — an absolute escape hatch; never persisted.
 *    ([source] = env)
 * 2. An explicitly overridden home → `<home>/training` wins over anything
 *    persisted; a pinned Settings value is ignored here.
 * 3. An explicitly chosen training root recorded in Settings
 *    ([SETTINGS_KEY]) — set by [relocateForLongPaths]. ([source] =
 *    settings)
 * 4. The default `<home>/training`.
 *
 * This class owns only *where* (and, on Windows, *whether*) to put the
 * training root; the layout within it is [TrainingLayout]'s.
 */
class TrainingDirs(
    private val environment: AppDirsEnvironment = AppDirsEnvironment.System,
    private val settings: Settings? = null,
    private val os: DesktopOs = DesktopOs.current(),
) {

    /** The absolute, resolved training root and where it came from. */
    fun resolve(): TrainingRoot {
        // A blank or whitespace-only value counts as unset.
        environment.env(TRAINING_DIR_ENV)?.trim()?.takeIf { it.isNotEmpty() }?.let { raw ->
            return TrainingRoot(expand(raw), TrainingRootSource.ENV)
        }
        val home = AppDirs.resolveHome(environment)
        // An explicit home is checked before Settings, so a pinned root never overrides it.
        if (AppDirs.explicitHome(environment)) {
            return TrainingRoot(File(home, TRAINING_DIR_NAME), TrainingRootSource.EXPLICIT_HOME)
        }
        settingsRoot()?.let { raw ->
            return TrainingRoot(expand(raw), TrainingRootSource.SETTINGS)
        }
        return TrainingRoot(File(home, TRAINING_DIR_NAME), TrainingRootSource.DEFAULT)
    }

    /** The training root itself. */
    fun root(): File = resolve().dir

    /** The layout view over [root]. */
    fun layout(): TrainingLayout = TrainingLayout(root())

    /**
     * The one write of [SETTINGS_KEY]: relocate the **default** root to a
     * short deterministic location on the system drive when Windows **long
     * paths are off**.
     *
     * Never overrides anything else: a non-default explicit choice (env /
     * explicit home / settings pin) wins. The relocated path keeps the
     * `training` leaf name. Fails closed with [LongPathOutcome.PathTooLong]
     * when no short root can be made or recorded.
     */
    fun relocateForLongPaths(facts: WindowsPathFacts): LongPathOutcome {
        if (os != DesktopOs.WINDOWS) return LongPathOutcome.NotNeeded("not Windows")
        val current = resolve()
        // Only an explicit false goes on; an unknown setting (null) is treated like enabled, so
        // the root is never moved on a guess.
        if (facts.longPathsEnabled != false) {
            val why = if (facts.longPathsEnabled == true) {
                "long paths are enabled"
            } else {
                "LongPathsEnabled is unknown"
            }
            return LongPathOutcome.NotNeeded(why)
        }
        // A root already relocated resolves as SETTINGS, so calling this again returns NotNeeded
        // rather than rewriting the key.
        if (current.source != TrainingRootSource.DEFAULT) {
            return LongPathOutcome.NotNeeded("the training root was chosen explicitly (${current.source.wire})")
        }
        val pathText = current.dir.path
        // Both must hold, e.g. a 45-character all-ASCII path stays put, while a 61-character one,
        // or one with any non-ASCII character, moves.
        if (pathText.length <= MAX_DEFAULT_ROOT_CHARS && isAscii(pathText)) {
            return LongPathOutcome.NotNeeded("the default root is short and ASCII")
        }

        val drive = facts.systemDrive?.trim()?.takeIf { it.isNotEmpty() } ?: "C:"
        // With drive "C:" this gives C:\tanvrit\training; the leaf stays "training".
        val short = File(File(File(drive + File.separator), SHORT_ROOT_PARENT), TRAINING_DIR_NAME)

        fun failure(why: String): LongPathOutcome.PathTooLong = LongPathOutcome.PathTooLong(
            from = current.dir,
            message = "The training root ${current.dir} is too long for Windows with long paths disabled, " +
                "and $why; enable Windows long paths, or set $TRAINING_DIR_ENV to a short ASCII path.",
        )

        // An existing directory is reused. Creation must succeed before the key is written, so
        // Settings never points at a directory that could not be made.
        if (!short.isDirectory && !short.mkdirs()) {
            return failure("$short could not be created")
        }
        // The short directory may already exist at this point even though nothing gets recorded.
        val store = settings ?: return failure("the relocation to $short cannot be recorded (no Settings store)")
        store.putString(SETTINGS_KEY, short.path)
        return LongPathOutcome.Relocated(from = current.dir, to = short)
    }

    private fun settingsRoot(): String? = try {
        settings?.getStringOrNull(SETTINGS_KEY)?.trim()?.takeIf { it.isNotEmpty() }
    } catch (_: RuntimeException) {
        // A corrupt store behaves as absent.
        null
    }

    private fun expand(raw: String): File {
        val home = environment.property("user.home")?.takeIf { it.isNotBlank() }
        val expanded = when {
            // Only a bare `~` or `~/`·`~\` prefix expands — `~foo` is a
            // literal directory name.
            home == null -> raw
            raw == "~" -> home
            raw.startsWith("~/") || raw.startsWith("~\\") -> File(home, raw.substring(2)).path
            else -> raw
        }
        // A relative value resolves against the process working directory.
        return File(expanded).absoluteFile
    }

    companion object {
        const val TRAINING_DIR_ENV = "SELDARO_TRAINING_DIR"

        /** Settings KV key for the explicitly relocated training root. */
        const val SETTINGS_KEY = "training_root_dir"

        /** The default root's leaf name, kept across relocations. */
        const val TRAINING_DIR_NAME = "training"

        /** Leaf parent name of the short fallback root, on the system drive. */
        const val SHORT_ROOT_PARENT = "seldaro"

        /** Longest default root path left in place on Windows with long paths off. */
        const val MAX_DEFAULT_ROOT_CHARS = 60

        /**
         * Checks UTF-16 code units, so any character outside the BMP counts as non-ASCII.
         */
        fun isAscii(text: String): Boolean = text.all { it.code < 0x80 }
    }
}
