package com.seldaro.ai.training.process

import java.time.Instant
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.math.abs

/**
 * Shared process-identity matching and process-tree termination.
 *
 * [ProcessHandle.destroyForcibly] only acts on the handle it is called on, so a
 * command that spawned children would leave orphans behind. The tear-down
 * therefore walks the descendant tree of both the live root handle and every
 * descendant already collected, repeats for several passes to catch
 * descendants spawned while we were killing, waits (bounded) for the root to
 * exit, and reports anything still alive as `survivors`.
 *
 * The start-time tolerance is a named constant, and a PID is only ever trusted
 * when its recorded start instant AND executable both still match the live
 * process.
 */
object ProcessTree {
    /**
     * Maximum difference between a recorded process start instant and the live
     * process's start instant for the two to be considered the same process.
     * Wide enough to absorb platform timestamp rounding, far too tight to match
     * a process that recycled the same PID.
     */
    const val START_INSTANT_TOLERANCE_MILLIS: Long = 1_000L

    /** Default number of descendant-kill passes (catches late spawns). */
    const val KILL_PASSES: Int = 3

    /** Default bounded wait for the root to exit after the kill passes. */
    const val KILL_WAIT_MILLIS: Long = 10_000L

    /** Safety bound on the parent-chain walk (guards against cycles/garbage). */
    private const val MAX_DEPTH: Int = 64

    /** Short pause between kill passes so the OS reaps before re-scan. */
    private const val PASS_PAUSE_MILLIS: Long = 20L

    /**
     * How long the tear-down keeps polling, after the root wait, for the
     * collected descendants to die before the result is reported.
     */
    private const val DESCENDANT_SETTLE_MILLIS: Long = 2_000L

    /** True when both start instants exist and agree within tolerance. */
    fun startInstantsMatch(recorded: Instant?, live: Instant?): Boolean {
        // An unknown start instant on either side never matches, so a PID whose start cannot be
        // read is never identified.
        if (recorded == null || live == null) return false
        // For example, instants 1,000 ms apart match, while 1,001 ms apart do not.
        return abs(recorded.toEpochMilli() - live.toEpochMilli()) <= START_INSTANT_TOLERANCE_MILLIS
    }

    /** True when the recorded executable matches the live command. */
    fun executablesMatch(recorded: String?, live: String?): Boolean =
        !recorded.isNullOrBlank() && !live.isNullOrBlank() && recorded == live

    /** Resolves a live handle only when both identity fields still match it. */
    fun identify(pid: Long, recordedStart: Instant?, recordedExecutable: String?): ProcessHandle? {
        val handle = ProcessHandle.of(pid).orElse(null) ?: return null
        if (!handle.isAlive) return null
        val info = handle.info()
        if (!startInstantsMatch(recordedStart, info.startInstant().orElse(null))) return null
        if (!executablesMatch(recordedExecutable, info.command().orElse(null))) return null
        return handle
    }

    /**
     * Snapshot of [root]'s current live descendants, deepest first.
     */
    fun descendantsDeepestFirst(root: ProcessHandle): List<ProcessHandle> {
        val live = root.descendants().filter { it.isAlive }.toList()
        if (live.isEmpty()) return emptyList()
        val byPid = live.associateBy { it.pid() }
        return live.sortedByDescending { depth(root, byPid, it) }
    }

    /**
     * Terminates [root] and its entire descendant tree (`destroyForcibly`
     * alone does not cover children). Returns the observed outcome: every PID
     * collected during the passes, whether the root exited within
     * [waitMillis], and anything still alive at the end in
     * [TreeKillResult.survivors].
     */
    fun treeKill(
        root: ProcessHandle,
        passes: Int = KILL_PASSES,
        waitMillis: Long = KILL_WAIT_MILLIS,
    ): TreeKillResult {
        // Deepest-first across passes, deduplicated by PID. Descendants that
        // outlive the root are also collected via their (possibly reparented)
        // live links, so they are never missed once the root is gone.
        val targets = LinkedHashMap<Long, ProcessHandle>()
        var pass = 1
        val maxPasses = passes.coerceAtLeast(1)
        while (pass <= maxPasses) {
            val wave = LinkedHashMap<Long, ProcessHandle>()
            if (root.isAlive) {
                descendantsDeepestFirst(root).forEach { wave[it.pid()] = it }
            }
            // Also chase the descendants known from earlier waves wherever they
            // reparented to.
            targets.values.toList().forEach { known ->
                if (known.isAlive) {
                    // putIfAbsent keeps the root-derived deepest-first order and adds only PIDs
                    // not seen in this wave.
                    descendantsDeepestFirst(known).forEach { wave.putIfAbsent(it.pid(), it) }
                    wave.putIfAbsent(known.pid(), known)
                }
            }
            // Handles are recorded before they are destroyed, so dead PIDs still appear in the
            // killed list and can be re-checked for survivors later.
            wave.forEach { (wavePid, handle) -> targets.putIfAbsent(wavePid, handle) }
            for (handle in wave.values) {
                if (handle.isAlive) handle.destroyForcibly()
            }
            if (root.isAlive) root.destroyForcibly()

            // The root's live descendants are checked too, because children spawned since the wave
            // was taken are not in targets yet.
            val remaining = targets.values.any { it.isAlive } ||
                (root.isAlive && root.descendants().anyMatch { it.isAlive })
            if (!remaining) break
            // No pause follows the last pass. With passes of zero or less, the loop still runs
            // once and never sleeps.
            if (pass < passes) Thread.sleep(PASS_PAUSE_MILLIS)
            pass++
        }

        val rootExitedCleanly = try {
            root.onExit().get(waitMillis, TimeUnit.MILLISECONDS)
            true
        } catch (_: TimeoutException) {
            // The root may have died right at the deadline, so liveness is re-checked instead of
            // assuming failure.
            !root.isAlive
        } catch (_: InterruptedException) {
            // Restore the thread's interrupt status; the process counts as
            // exited only if it is actually dead.
            Thread.currentThread().interrupt()
            !root.isAlive
        } catch (_: Exception) {
            !root.isAlive
        }

        // Give the collected descendants a bounded window to finish dying.
        val settleDeadline = System.nanoTime() + DESCENDANT_SETTLE_MILLIS * 1_000_000L
        // This stops as soon as every collected handle is dead, and after about 2 seconds at most.
        while (targets.values.any { it.isAlive } && System.nanoTime() < settleDeadline) {
            Thread.sleep(PASS_PAUSE_MILLIS)
        }

        val rootPid = root.pid()
        val killed = targets.keys.toList()
        // The root is added separately because only descendants are ever placed in targets.
        val survivors = targets.values.filter { it.isAlive }.map { it.pid() } +
            listOfNotNull(if (root.isAlive) rootPid else null)
        return TreeKillResult(
            rootPid = rootPid,
            rootExited = rootExitedCleanly,
            killedDescendants = killed,
            survivors = survivors,
        )
    }

    private fun depth(root: ProcessHandle, byPid: Map<Long, ProcessHandle>, handle: ProcessHandle): Int {
        var d = 0
        var current: ProcessHandle? = handle
        // The walk stops after MAX_DEPTH steps, so anything deeper sorts as depth 64 alongside its
        // peers.
        while (current != null && current.pid() != root.pid() && d < MAX_DEPTH) {
            val parentPid = current.parent().map { it.pid() }.orElse(null) ?: break
            // The root itself is never in byPid, so reaching its PID falls back to the root handle
            // and ends the walk. Any other unknown parent stops the count. A direct child of the
            // root therefore scores 1, and a grandchild scores 2.
            current = byPid[parentPid] ?: if (parentPid == root.pid()) root else null
            d++
        }
        return d
    }
}
