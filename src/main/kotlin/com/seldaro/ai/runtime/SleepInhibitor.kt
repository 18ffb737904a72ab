package com.seldaro.ai.runtime

import com.seldaro.ai.platform.DesktopOs
import com.seldaro.ai.training.process.ChildEnv
import com.seldaro.ai.training.process.ManagedProcessHost
import com.seldaro.ai.training.process.ManagedProcessSpec
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Keeps the machine awake for the runner's lifetime by holding a platform sleep
 * assertion, using a helper program where the platform needs one.
 *
 * Helpers are looked up in the standard system directories first and then on
 * `PATH`.
 */
class SleepInhibitor(
    private val os: DesktopOs = DesktopOs.current(),
    /** Executable lookup; replaceable so callers need not touch the real `PATH`. */
    private val findExecutable: (String) -> File? = { findOnPath(it, System.getenv("PATH")) },
    private val env: Map<String, String> = ChildEnv.base(),
    /**
     * How long to wait after starting a helper before trusting that it stays
     * running. A helper that rejects its arguments exits within this window.
     */
    private val settleMillis: Long = DEFAULT_SETTLE_MILLIS,
) {
    // Never throws: a missing, unstartable or rejecting helper yields an UNAVAILABLE inhibition
    // with the reason as its detail.
    fun inhibitFor(runnerPid: Long, jobId: String): SleepInhibition = when (os) {
        DesktopOs.MACOS -> spawn(
            SleepInhibitMethod.CAFFEINATE, "caffeinate",
            // -i: hold an idle-sleep assertion. -w: release it when `runnerPid` dies.
            listOf("-i", "-w", runnerPid.toString()), runnerPid,
        )
        // `systemd-inhibit` holds the lock only while its command runs;
        // `tail --pid` keeps running exactly as long as the runner does.
        DesktopOs.LINUX -> spawn(
            SleepInhibitMethod.SYSTEMD_INHIBIT, "systemd-inhibit",
            listOf(
                "--what=sleep:idle", "--who=Seldaro", "--why=Training $jobId",
                "--mode=block", "tail", "--pid=$runnerPid", "-f", "/dev/null",
            ),
            runnerPid,
        )
        // The runner holds ES_CONTINUOUS|ES_SYSTEM_REQUIRED for as long as it
        // is alive, so there is no helper to start here.
        DesktopOs.WINDOWS -> SleepInhibition(
            SleepInhibitMethod.SET_THREAD_EXECUTION_STATE,
            "the runner holds ES_CONTINUOUS|ES_SYSTEM_REQUIRED while it runs",
            holder = null, logFile = null,
        )
        DesktopOs.OTHER -> unavailable("no sleep inhibitor for this OS")
    }

    private fun spawn(
        method: SleepInhibitMethod,
        program: String,
        args: List<String>,
        runnerPid: Long,
    ): SleepInhibition {
        val exe = findExecutable(program)
            ?: return unavailable("$program not found")
        val log = try {
            File.createTempFile("seldaro-sleep-inhibit-", ".log")
        } catch (e: IOException) {
            return unavailable("cannot create a log for $program: ${e.message}")
        }
        val holder = try {
            ManagedProcessHost.start(
                ManagedProcessSpec(
                    argv = listOf(exe.path) + args,
                    env = env,
                    outputLog = log,
                ),
            )
        } catch (e: IOException) {
            // No holder exists to own the log, so it is removed here.
            log.delete()
            return unavailable("$program failed to start: ${e.message}")
        }
        holder.closeStdin()
        // A helper still running after the settle window has accepted its arguments.
        val settled = try {
            // True only if the helper exited within the window; a helper still running returns
            // false.
            holder.process.waitFor(settleMillis, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag, and counts an interrupted wait as "still running", so
            // the helper is kept rather than reported as failed.
            Thread.currentThread().interrupt()
            false
        }
        // On success the holder and its log pass to the returned inhibition, which then owns both.
        if (!settled) return SleepInhibition(method, "${exe.path} (pid ${holder.pid})", holder, log)
        // A helper that exited because its runner was already gone is not
        // reported as a failure.
        if (!ProcessHandle.of(runnerPid).map { it.isAlive }.orElse(false)) {
            return SleepInhibition(method, "${exe.path} (pid ${holder.pid})", holder, log)
        }
        // A log that cannot be read gives an empty string, so the reason then carries only the
        // exit status.
        val output = runCatching { log.readText().trim().take(MAX_DETAIL_CHARS) }.getOrDefault("")
        // The helper has already exited and nothing else refers to this log, so it is deleted
        // before returning.
        log.delete()
        val status = holder.exitCodeOrNull()
        return unavailable(
            "$program exited with $status" +
                (if (output.isNotEmpty()) ": $output" else ""),
        )
    }

    private fun unavailable(reason: String) =
        SleepInhibition(SleepInhibitMethod.UNAVAILABLE, reason, holder = null, logFile = null)

    companion object {
        /** Default time a helper is given to reject its arguments. */
        const val DEFAULT_SETTLE_MILLIS = 300L

        // Caps the helper output copied into the failure reason, so a noisy helper cannot bloat
        // it.
        private const val MAX_DETAIL_CHARS = 400

        /** Directories searched before `PATH`, where helpers commonly live. */
        private val STANDARD_DIRS = listOf("/usr/bin", "/bin", "/usr/sbin", "/sbin")

        /**
         * Resolve [name] against the standard directories first, then each entry
         * of [path]. Returns the first existing executable file, or null.
         */
        fun findOnPath(name: String, path: String?): File? =
            (STANDARD_DIRS + (path ?: "").split(File.pathSeparatorChar).filter { it.isNotBlank() })
                .map { File(it, name) }
                .firstOrNull { it.isFile && it.canExecute() }
    }
}
