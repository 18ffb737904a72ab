package com.seldaro.ai.engine

import com.seldaro.ai.platform.ProcNetTcp
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** [EndpointOwnerLookup] that reads the kernel `/proc` tables and falls back to `lsof` when
 *  `/proc` cannot be read. Returns `null` when neither source is available. */
object SystemEndpointOwnerLookup : EndpointOwnerLookup {

    private const val LSOF_TIMEOUT_SECONDS = 5L
    private val LSOF_CANDIDATES =
        listOf("/usr/sbin/lsof", "/usr/bin/lsof", "/sbin/lsof", "/bin/lsof")

    /**
     * A null from /proc triggers the lsof fallback; an empty set does not, so "no listener" found
     * via /proc is final.
     */
    override fun tcpListeners(port: Int): Set<Long>? =
        procTcpListeners(port)
            ?: lsof(listOf("-nP", "-iTCP:$port", "-sTCP:LISTEN", "-Fp"))

    override fun unixSocketHolders(path: String): Set<Long>? =
        procUnixHolders(path)
            ?: lsof(listOf("-nP", "-Fp", path))

    // ── /proc readers ────────────────────────────────────────────────────────

    private fun procTcpListeners(port: Int): Set<Long>? {
        val ipv4 = File("/proc/net/tcp")
        // Only an unreadable IPv4 table means /proc is unavailable. An unreadable tcp6 table is
        // skipped, and a parse failure counts as no sockets instead of falling back.
        if (!ipv4.canRead()) return null
        val sockets = listOf(ipv4, File("/proc/net/tcp6"))
            .filter { it.canRead() }
            .flatMap { runCatching { ProcNetTcp.parse(it.readText()) }.getOrDefault(emptyList()) }
        // State 10 (0x0A) is TCP_LISTEN in the kernel's socket tables.
        val inodes = sockets
            .filter { it.state == 10 && it.localPort == port && it.inode != 0L }
            .map { it.inode }
            .toSet()
        return pidsHoldingInodes(inodes)
    }

    /** Owner pids of a listening UNIX-socket path, via `/proc/net/unix`.
     *
     *  Column layout:
     *    `Num RefCount Protocol Flags Type St Inode Path`
     *  Listening sockets carry `SO_ACCEPTCON` (0x10000) in the `Flags` column. */
    private fun procUnixHolders(path: String): Set<Long>? {
        val unix = File("/proc/net/unix")
        if (!unix.canRead()) return null
        val inodes = runCatching { unix.readLines() }.getOrDefault(emptyList())
            .drop(1)
            .mapNotNull { line ->
                val fields = line.trim().split(Regex("\\s+"))
                // Unbound sockets have no Path column, so lines with fewer than eight fields never
                // match.
                if (fields.size < 8 || fields[7] != path) return@mapNotNull null
                val flags = fields[3].toLongOrNull(radix = 16) ?: return@mapNotNull null
                // `and` binds tighter than `==`, so this tests the masked bit. For example, Flags
                // `00010000` passes and `00000000` is skipped.
                if (flags and UNIX_ACCEPTCON_FLAG == 0L) return@mapNotNull null
                // The inode column is decimal, unlike the hex Flags column.
                fields[6].toLongOrNull()
            }
            .toSet()
        return pidsHoldingInodes(inodes)
    }

    /** Maps socket inodes to the pids holding them, by resolving `/proc/[pid]/fd` symlinks to
     *  `socket:[inode]`. A pid whose fd table is unreadable contributes nothing. */
    private fun pidsHoldingInodes(inodes: Set<Long>): Set<Long> {
        if (inodes.isEmpty()) return emptySet()
        val wanted = inodes.map { "socket:[$it]" }.toSet()
        val pids = linkedSetOf<Long>()
        File("/proc").listFiles()?.forEach { procDir ->
            val pid = procDir.name.toLongOrNull() ?: return@forEach
            val fds = File(procDir, "fd").listFiles() ?: return@forEach
            for (fd in fds) {
                val target = try {
                    Files.readSymbolicLink(fd.toPath()).toString()
                } catch (e: Exception) {
                    // An fd may close between listing and reading, or be unreadable; either is
                    // skipped.
                    continue
                }
                if (target in wanted) {
                    pids += pid
                    // One matching fd is enough to record the pid.
                    break
                }
            }
        }
        return pids
    }

    // ── lsof fallback ────────────────────────────────────────────────────────

    /** Pids from `lsof` field output, or `null` when lsof is absent, times out or fails. */
    private fun lsof(args: List<String>): Set<Long>? {
        val binary = LSOF_CANDIDATES.firstOrNull { File(it).canExecute() } ?: return null
        return try {
            val process = ProcessBuilder(listOf(binary) + args)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .redirectInput(ProcessBuilder.Redirect.from(File("/dev/null")))
                .start()
            // On timeout the child is killed and the lookup reports unavailable, never partial
            // output.
            if (!process.waitFor(LSOF_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return null
            }
            // `-Fp`: lines starting with `p` carry the pid as `p1234`; other lines are qualifiers.
            process.inputStream.bufferedReader().readLines()
                .filter { it.startsWith("p") }
                .mapNotNull { it.drop(1).toLongOrNull() }
                .toSet()
        } catch (e: Exception) {
            null
        }
    }

    /** `SO_ACCEPTCON` in `/proc/net/unix`'s `Flags` column — set only on listening sockets. */
    private const val UNIX_ACCEPTCON_FLAG = 0x10000L
}
