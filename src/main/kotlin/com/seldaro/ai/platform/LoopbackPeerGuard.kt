/*
 * Decides whether a loopback TCP connection was opened by a process running as the same uid as
 * this server, by finding the client's end of the connection in the /proc/net/tcp and tcp6 tables
 * and comparing its owner uid. The companion's system() picks a mode from the OS name and an env
 * switch, reads the server's own uid from /proc/self/status and builds a guard. check() then
 * validates the ports, runs lookup with at most one delayed retry, and filters the parsed rows
 * through peerSockets. A failure to verify gives a retryable refusal, and a foreign owner gives a
 * non-retryable one.
 */
package com.seldaro.ai.platform

import java.io.File
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * When selfUid is null and mode is ENFORCE, every check ends in an unverifiable refusal rather
 * than an allow; retryDelayMs and log are injectable so the retry pause and the log output can be
 * replaced.
 */
class LoopbackPeerGuard(
    private val procNet: ProcNetSource,
    private val selfUid: Int?,
    val mode: Mode,
    private val littleEndian: Boolean = true,
    private val retryDelayMs: Long = RETRY_DELAY_MS,
    private val log: (String) -> Unit = { message -> Logger.w(TAG, message) },
) {
    // Only ENFORCE reads /proc/net; DISABLED and NOT_LINUX allow every connection without a
    // lookup.
    enum class Mode { ENFORCE, DISABLED, NOT_LINUX }

    /**
     * Decides whether the TCP peer behind [connection] is this server's own user.
     *
     * [subject] is written to the server log only — the caller-facing detail never carries it.
     */
    suspend fun check(connection: PeerConnection, subject: String = ""): PeerDecision {
        when (mode) {
            Mode.DISABLED -> return PeerDecision.Allowed("the peer-uid check is disabled by $ENV_SWITCH=off")
            Mode.NOT_LINUX -> return PeerDecision.Allowed("the peer-uid check applies on Linux only")
            Mode.ENFORCE -> Unit
        }
        val self = selfUid
            ?: return unverifiable(connection, subject, UID_UNKNOWN)
        // Ports outside 1..65535, such as 0, are refused here before any table is read, because
        // they cannot be used to pair a row with this connection.
        if (connection.localPort !in 1..MAX_PORT || connection.remotePort !in 1..MAX_PORT) {
            return unverifiable(connection, subject, "the connection reported no usable port pair")
        }

        // A second lookup runs only when the first matched nothing; a non-empty first result is
        // used as is.
        val first = lookup(connection)
        val attempt = if (first.sockets.isNotEmpty()) {
            first
        } else {
            // No socket matched yet: pause briefly and look once more.
            delay(retryDelayMs)
            lookup(connection)
        }
        if (attempt.sockets.isEmpty()) {
            // problem is set only when neither table could be read; otherwise the reason cites how
            // many rows the last lookup parsed.
            val why = attempt.problem ?: "no owned socket matched after one retry (${attempt.rowsScanned} rows scanned)"
            return unverifiable(connection, subject, why)
        }

        // One foreign owner is enough to refuse, even if another matching row belongs to this
        // server: with self 1000 and matched uids 1000 and 1001, the refusal names 1001; uid is
        // compared as Long, hence toLong().
        attempt.sockets.firstOrNull { it.uid != self.toLong() }?.let { owner ->
            log(
                "refused $CODE_PEER_NOT_OWNER${subjectSuffix(subject)}: the peer socket " +
                    "(peer port ${connection.remotePort} -> server port ${connection.localPort}) " +
                    "is owned by uid ${owner.uid}; this server runs as uid $self",
            )
            return PeerDecision.Refused(
                code = CODE_PEER_NOT_OWNER,
                message = "This connection was opened by a process running as uid ${owner.uid}, " +
                    "and this server only serves its own user (uid $self).",
                hint = "Connect as the user the Seldaro service runs as, or set $ENV_SWITCH=off on " +
                    "the server to disable this check knowingly.",
                retryable = false,
            )
        }
        // Reached only when every matched socket's uid equals self.
        return PeerDecision.Allowed("the peer socket is owned by uid $self, this server's own user")
    }

    // Addresses and subject go to the server log only; the caller-facing message carries just the
    // ports and the reason, and the refusal is marked retryable.
    private fun unverifiable(connection: PeerConnection, subject: String, why: String): PeerDecision.Refused {
        log(
            "refused $CODE_PEER_UNVERIFIABLE${subjectSuffix(subject)}: server port " +
                "${connection.localPort}, peer port ${connection.remotePort} " +
                "(local ${connection.localAddress ?: "?"}, peer ${connection.remoteAddress ?: "?"}) — $why",
        )
        return PeerDecision.Refused(
            code = CODE_PEER_UNVERIFIABLE,
            message = "The server could not find this connection's socket in " +
                "/proc/net/tcp{,6} (server port ${connection.localPort}, peer port ${connection.remotePort}), " +
                "so it cannot tell which user opened it: $why.",
            hint = "Retry. If it persists, report it with the ports from the server log; " +
                "$ENV_SWITCH=off on the server disables the check knowingly.",
            retryable = true,
        )
    }

    /** Reads both tables and keeps the owned (non-listening) sockets bridging this exact pair. */
    private suspend fun lookup(connection: PeerConnection): Lookup = withContext(Dispatchers.IO) {
        // A table that cannot be read is dropped, so one readable table is enough for a lookup.
        val sources = listOfNotNull(procNet.tcp4(), procNet.tcp6())
        if (sources.isEmpty()) {
            return@withContext Lookup(emptyList(), 0, "neither /proc/net/tcp nor /proc/net/tcp6 could be read")
        }
        // Rows from both tables are merged before filtering, so rowsScanned counts IPv4 and IPv6
        // rows together.
        val rows = sources.flatMap { ProcNetTcp.parse(it, littleEndian) }
        Lookup(peerSockets(rows, connection), rows.size)
    }

    private class Lookup(val sockets: List<ProcNetSocket>, val rowsScanned: Int, val problem: String? = null)

    companion object {
        const val TAG = "LoopbackPeerGuard"
        const val ENV_SWITCH = "SELDARO_PEER_UID_CHECK"
        const val CODE_PEER_NOT_OWNER = "peer_not_owner"
        const val CODE_PEER_UNVERIFIABLE = "peer_unverifiable"

        /** Pause before the single lookup retry. */
        const val RETRY_DELAY_MS = 50L

        private const val MAX_PORT = 0xFFFF
        private const val UID_UNKNOWN =
            "this server's own uid could not be read from /proc/self/status"

        /**
         * These flags live in the companion, so each notice is logged at most once per process
         * however often system() builds a guard.
         */
        private val disabledNoticeLogged = AtomicBoolean(false)
        private val unknownSwitchLogged = AtomicBoolean(false)

        /** Reads the env switch and /proc/self that configure the guard, then wires the real /proc/net reader. */
        fun system(
            env: (String) -> String? = System::getenv,
            osName: String = System.getProperty("os.name").orEmpty(),
        ): LoopbackPeerGuard {
            val switch = env(ENV_SWITCH)
            val mode = modeFor(osName, switch)
            if (mode == Mode.DISABLED && disabledNoticeLogged.compareAndSet(false, true)) {
                Logger.w(
                    TAG,
                    "$ENV_SWITCH=off: the Linux peer-uid check is disabled, so any local user who " +
                        "can reach 127.0.0.1 can mint credentials and drive guarded routes",
                )
            }
            // Only "off" disables the guard; any other non-blank value besides "on" keeps it on and is reported once.
            val unknownSwitch = mode == Mode.ENFORCE && !switch.isNullOrBlank() &&
                !switch.trim().equals("on", ignoreCase = true)
            if (unknownSwitch && unknownSwitchLogged.compareAndSet(false, true)) {
                // The logged value is trimmed and cut to 16 characters.
                Logger.w(TAG, "$ENV_SWITCH=${switch?.trim()?.take(16)} is not 'off' or 'on'; the peer-uid check stays on")
            }
            val uid = if (mode == Mode.ENFORCE) {
                // The uid is read only in ENFORCE mode; a read or parse failure leaves it null,
                // which makes every check unverifiable.
                runCatching { File("/proc/self/status").readText() }.getOrNull()?.let(::parseStatusUid)
            } else {
                null
            }
            // Table parsing follows the JVM's native byte order.
            return LoopbackPeerGuard(
                procNet = SystemProcNetSource,
                selfUid = uid,
                mode = mode,
                littleEndian = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN,
            )
        }

        /**
         * The OS test comes first, so "off" on a non-Linux host still yields NOT_LINUX; for
         * example " OFF " on Linux yields DISABLED, and a null switch yields ENFORCE.
         */
        fun modeFor(osName: String, switch: String?): Mode = when {
            !osName.trim().lowercase().startsWith("linux") -> Mode.NOT_LINUX
            switch?.trim().equals("off", ignoreCase = true) -> Mode.DISABLED
            else -> Mode.ENFORCE
        }

        /** The effective uid from a /proc/<pid>/status `Uid:` line (real, effective, saved, fs). */
        fun parseStatusUid(statusText: String): Int? {
            val line = statusText.lineSequence().firstOrNull { it.startsWith("Uid:") } ?: return null
            val columns = line.removePrefix("Uid:").trim().split(Regex("\\s+"))
            // For "Uid:\t1000\t1001\t1000\t1000" the columns are [1000, 1001, 1000, 1000] and
            // index 1 gives 1001; a line with a single column falls back to it.
            val effective = columns.getOrNull(1) ?: columns.getOrNull(0) ?: return null
            // Non-numeric, negative or values above Int.MAX_VALUE yield null.
            return effective.toLongOrNull()?.takeIf { it in 0..Int.MAX_VALUE }?.toInt()
        }

        /**
         * Owned sockets bridging this exact connection pair: mirrored ports, the peer
         * endpoint as the row's local endpoint and the server endpoint as its remote,
         * with both addresses compatible (the same literal once canonicalised, or any
         * loopback address when the connection's address has no canonical form). Rows
         * with inode 0 are skipped, as are LISTEN and TIME_WAIT rows.
         */
        fun peerSockets(rows: List<ProcNetSocket>, connection: PeerConnection): List<ProcNetSocket> {
            // canonicalLiteral may return null, in which case addressMatches accepts any loopback
            // row address on that side.
            val peer = ProcNetTcp.canonicalLiteral(connection.remoteAddress)
            val server = ProcNetTcp.canonicalLiteral(connection.localAddress)
            // The row is the client's own socket, so its ports are mirrored: for server port 8080
            // and peer port 51234, the row has local port 51234 and remote port 8080.
            return rows.filter { row ->
                row.localPort == connection.remotePort &&
                    row.remotePort == connection.localPort &&
                    row.inode != 0L &&
                    row.state != 10 && // LISTEN
                    row.state != 6 && // TIME_WAIT
                    addressMatches(row.localAddress, peer) &&
                    addressMatches(row.remoteAddress, server)
            }
        }

        private fun addressMatches(rowAddress: String, expected: String?): Boolean =
            if (expected != null) rowAddress == expected else ProcNetTcp.isLoopback(rowAddress)

        /**
         * A blank subject adds nothing; "token" becomes " for token".
         */
        private fun subjectSuffix(subject: String): String = if (subject.isBlank()) "" else " for $subject"
    }
}
