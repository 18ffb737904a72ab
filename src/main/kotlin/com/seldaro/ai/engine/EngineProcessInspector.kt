package com.seldaro.ai.engine

import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Identifies engine processes from the OS process table via [ProcessHandle].
 *
 * Commands and users may be absent when the platform denies access; [isEngine]
 * and [isSameUser] treat that absence as "cannot prove it is ours".
 *
 * Ownership proof for a candidate process is ALL of:
 *  - its command's **basename** is exactly [BINARY_NAME], or it is the same
 *    file as one of the known binaries;
 *  - it runs as the current user;
 *  - its parent is gone, is this app, or is a known service adopter — that is
 *    what separates a stale orphan from someone else's healthy engine.
 */
internal object EngineProcessInspector {

    /** Basename of the engine executable. */
    const val BINARY_NAME = "seldaro-ai-engine"

    /** Parent process names treated as orphan adopters (basenames). */
    private val ORPHAN_ADOPTERS = setOf("launchd", "init", "systemd")

    /**
     * Resolved once and reused, so every pid comparison below uses the same handle.
     */
    private val current: ProcessHandle by lazy { ProcessHandle.current() }

    /** This app's pid — the parent identity that means "started by us". */
    val currentPid: Long get() = current.pid()

    /** The current user, from our own handle with a system-property fallback. */
    val currentUser: String? by lazy {
        // The platform may withhold our own user. The system property is the fallback, and if both
        // are absent isSameUser rejects everything.
        current.info().user().orElse(null) ?: System.getProperty("user.name")
    }

    /** Snapshot of any live process, or null when the pid does not exist. */
    fun snapshot(pid: Long): EngineProcessSnapshot? =
        ProcessHandle.of(pid).orElse(null)?.let { snapshot(it) }

    fun snapshot(handle: ProcessHandle): EngineProcessSnapshot {
        val info = handle.info()
        val parent = handle.parent().orElse(null)
        return EngineProcessSnapshot(
            pid = handle.pid(),
            command = info.command().orElse(null),
            arguments = info.arguments().map { it.toList() }.orElse(null),
            user = info.user().orElse(null),
            startInstant = info.startInstant().orElse(null),
            parentPid = parent?.pid(),
            parentAlive = parent?.isAlive == true,
            parentCommand = parent?.info()?.command()?.orElse(null),
        )
    }

    /**
     * Is this snapshot's command our engine binary (by basename), or the same
     * file as one of [knownBinaries]?
     */
    fun isEngine(snapshot: EngineProcessSnapshot, knownBinaries: Collection<File> = emptyList()): Boolean {
        // A missing or blank command cannot prove identity, so it is never treated as the engine.
        val cmd = snapshot.command?.takeIf { it.isNotBlank() } ?: return false
        // Only the basename is compared. So /any/dir/seldaro-ai-engine matches, but
        // seldaro-ai-engine-helper does not.
        if (File(cmd).name == BINARY_NAME) return true
        return knownBinaries.any { sameFile(it, File(cmd)) }
    }

    /** Is the process owned by the user running this app? */
    fun isSameUser(snapshot: EngineProcessSnapshot): Boolean {
        val me = currentUser ?: return false
        return snapshot.user != null && snapshot.user == me
    }

    /**
     * Orphaned or started-by-us, i.e. safe to reclaim. No known parent, a dead
     * parent, pid 1 or this app all count as such; any other live parent must be
     * a service adopter by name, otherwise an unrelated program owns this
     * process and it must not be touched.
     */
    fun isOrphanOrOurs(snapshot: EngineProcessSnapshot): Boolean {
        // No reported parent counts as orphaned.
        val ppid = snapshot.parentPid ?: return true
        if (!snapshot.parentAlive) return true
        // A parent of pid 1 means the process was re-parented after its starter died.
        if (ppid == 1L || ppid == currentPid) return true
        // A live parent whose command is hidden cannot be shown to be an adopter, so the process
        // is left alone.
        val parentName = snapshot.parentCommand?.let { File(it).name } ?: return false
        return parentName in ORPHAN_ADOPTERS
    }

    /**
     * Two-stage stop: SIGTERM (via [ProcessHandle.destroy]) → [graceMillis] →
     * SIGKILL if still alive → [killWaitMillis] → give up and REPORT truth.
     *
     * Never sends SIGTERM to pid 1, this process, or any pid that is not
     * alive. Never claims success it cannot observe.
     */
    fun terminate(handle: ProcessHandle, graceMillis: Long, killWaitMillis: Long = 2_000): TerminateOutcome {
        if (!handle.isAlive) return TerminateOutcome.ALREADY_GONE
        // Nothing is sent to pid 0/1 or this app. The result is SURVIVED because the process is
        // still running.
        if (handle.pid() <= 1 || handle.pid() == currentPid) return TerminateOutcome.SURVIVED

        handle.destroy()
        // The worst case is graceMillis plus killWaitMillis. For example, 3000 + 2000 blocks about
        // 5 s.
        if (waitForExit(handle, graceMillis)) return TerminateOutcome.EXITED_ON_SIGTERM

        handle.destroyForcibly()
        return if (waitForExit(handle, killWaitMillis)) TerminateOutcome.KILLED else TerminateOutcome.SURVIVED
    }

    /** Waits up to [millis] for exit; true means confirmed dead. */
    fun waitForExit(handle: ProcessHandle, millis: Long): Boolean {
        return try {
            // This completes when the process exits. A timeout may race with the exit, so the
            // catch blocks re-check isAlive.
            handle.onExit().get(millis, TimeUnit.MILLISECONDS)
            true
        } catch (_: TimeoutException) {
            !handle.isAlive
        } catch (_: InterruptedException) {
            // The interrupt flag is restored so the caller still sees the interruption.
            Thread.currentThread().interrupt()
            !handle.isAlive
        } catch (_: Exception) {
            // onExit() fails when the handle cannot be monitored — fall back to
            // the direct question rather than report an assumed success.
            !handle.isAlive
        }
    }

    /**
     * Live processes in the whole OS, other than this one, that are our engine:
     * right binary and current user.
     */
    fun liveEngines(knownBinaries: Collection<File>): List<EngineProcessSnapshot> =
        ProcessHandle.allProcesses()
            .filter { it.isAlive && it.pid() != currentPid }
            .map { snapshot(it) }
            .filter { isEngine(it, knownBinaries) && isSameUser(it) }
            .toList()

    private fun sameFile(a: File, b: File): Boolean = try {
        // Canonical paths resolve symlinks, so a link to a known binary matches. If resolution
        // fails, the fallback compares absolute paths without resolving links.
        a.canonicalPath == b.canonicalPath
    } catch (_: Exception) {
        a.absolutePath == b.absolutePath
    }
}
