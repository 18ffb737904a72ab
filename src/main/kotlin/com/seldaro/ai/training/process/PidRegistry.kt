package com.seldaro.ai.training.process

import com.seldaro.ai.platform.Logger
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * The on-disk pid registry. One small JSON file per job holds identity data for the root process
 * and, when available, the training worker, so that a detached runner can be stopped and reaped.
 *
 * Writes go to a temp file first and are then moved over the target.
 */
class PidRegistry(private val directory: File) {

    fun getDirectory(): File = directory

    /**
     * Different ids can share one file, e.g. "a.b" and "a_b" both map to "a_b.json".
     */
    fun fileFor(jobId: String): File = File(directory, safeName(jobId) + ".json")

    /** Persist [record] for its job, replacing anything there. */
    fun write(record: PidRecord) {
        directory.mkdirs()
        val target = fileFor(record.job)
        // The temp file sits in the target's directory so the move stays on one filesystem and can
        // be atomic. The leading dot keeps it out of all() and reap().
        val tmp = File.createTempFile(".${target.name}.", ".tmp", directory)
        try {
            tmp.writeText(record.toJson().toString(), Charsets.UTF_8)
            try {
                Files.move(
                    tmp.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (e: IOException) {
                // Fall back to a plain replace when an atomic move is not possible.
                Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temp path no longer exists and this does nothing. After
            // a failed write it removes the leftover.
            tmp.delete()
        }
    }

    fun read(jobId: String): PidRecord? {
        val file = fileFor(jobId)
        if (!file.isFile) return null
        return runCatching { PidRecord.parse(file.readText(Charsets.UTF_8)) }.getOrNull()
    }

    /** All readable records. Malformed files are skipped rather than propagated. */
    fun all(): List<PidRecord> =
        directory.listFiles { f -> f.isFile && f.name.endsWith(".json") && !f.name.startsWith(".") }
            .orEmpty()
            .sortedBy { it.name }
            .mapNotNull { runCatching { PidRecord.parse(it.readText(Charsets.UTF_8)) }.getOrNull() }

    /**
     * Update an existing record with the given worker PID and its start time and command, when
     * they can be looked up. Returns the updated record, or `null` when no record exists.
     */
    fun updateWorker(jobId: String, workerPid: Long): PidRecord? {
        val record = read(jobId) ?: return null
        // If the worker has already exited, its start time and command are stored as null.
        val info = ProcessHandle.of(workerPid).map { it.info() }.orElse(null)
        val updated = record.copy(
            workerPid = workerPid,
            workerStart = info?.startInstant()?.orElse(null),
            workerExe = info?.command()?.orElse(null),
        )
        write(updated);
        return updated
    }

    /** Drop a job's record. */
    fun remove(jobId: String): Boolean = fileFor(jobId).delete()

    /**
     * Reap the runners recorded in every registry file whose job is not in [exceptJobs], removing
     * those files. Malformed files are deleted. Returns one outcome per reaped job.
     */
    fun reap(exceptJobs: Set<String> = emptySet()): List<ReapOutcome> {
        val outcomes = mutableListOf<ReapOutcome>()
        val files = directory.listFiles { f ->
            f.isFile && f.name.endsWith(".json") && !f.name.startsWith(".")
        }.orEmpty()

        for (file in files) {
            val record = runCatching { PidRecord.parse(file.readText(Charsets.UTF_8)) }.getOrNull()
            if (record == null) {
                Logger.w(TAG, "Removing malformed pid file ${file.path}")
                file.delete()
                continue
            }
            if (record.job in exceptJobs) continue

            val killed = mutableListOf<Long>()
            val notVerified = mutableListOf<Long>()
            val survivors = mutableListOf<Long>()
            // Kill the worker before the root process.
            val targets = listOfNotNull(
                Triple(record.rootPid, record.rootStart, record.rootExe),
                record.workerPid?.let { Triple(it, record.workerStart, record.workerExe) },
            ).distinctBy { it.first }.asReversed()

            for ((pid, start, exe) in targets) {
                val handle = ProcessTree.identify(pid, start, exe)
                if (handle == null) {
                    // A live pid whose start time or command no longer matches may belong to an
                    // unrelated process. It is reported, not killed.
                    if (ProcessHandle.of(pid).map { it.isAlive }.orElse(false)) notVerified.add(pid)
                    continue
                }
                val result = ProcessTree.treeKill(handle)
                killed.add(pid)
                survivors.addAll(result.survivors)
            }

            if (killed.isNotEmpty()) {
                Logger.i(TAG, "Reaped orphaned runner of job ${record.job}: ${killed.joinToString()}")
            }
            // The file goes even when some pids could not be verified. The outcome is the only
            // record left of them.
            file.delete()
            outcomes.add(ReapOutcome(record.job, killed, notVerified, survivors.distinct()))
        }
        return outcomes
    }

    private companion object {
        const val TAG = "PidRegistry"

        fun safeName(jobId: String): String =
            jobId.map { if (it.isLetterOrDigit() || it == '-' || it == '_') it else '_' }.joinToString("")
    }
}
