package com.seldaro.ai.platform

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.AccessDeniedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.StandardOpenOption.CREATE
import java.nio.file.StandardOpenOption.READ
import java.nio.file.StandardOpenOption.TRUNCATE_EXISTING
import java.nio.file.StandardOpenOption.WRITE
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * A named OS advisory file lock, optionally reachable by other local accounts.
 *
 * [tryAcquire] and [acquire] return a [LockAttempt] and never throw for
 * contention or an unusable path — callers must handle every variant.
 * [acquire] suspends instead of blocking the calling thread and honours its
 * timeout; [Options.os] decides whether POSIX permissions are set and whether a
 * Windows shared directory is created.
 *
 * Every acquire also takes a private in-process [Mutex] per canonicalised path,
 * held for the handle's lifetime: `FileLock` is refused for any second lock by
 * the *same JVM* on an overlapping region, which must not block the calling
 * thread or force callers to catch a JVM-specific exception just to tell
 * "another process" from "another coroutine here".
 *
 * The [block] of [withLock] runs inside a coroutine context that remembers
 * which locks the current caller has taken (see [HeldLocks]). Nesting
 * [withLock] for two *different* lock files makes one additional acquire; a
 * nested [withLock] for a lock file already held by the same caller (the same
 * [CrossProcessFileLock] instance or any other lock file resolving to the same
 * canonical path, e.g. one reached via a different symlink) instead runs the
 * block directly without a second acquire.
 *
 * **Deadlock caution**: acquiring lock A and then B while some other caller
 * acquires B and then A will deadlock. Callers must impose a global acquisition
 * order.
 */
class CrossProcessFileLock(
    path: File,
    val options: Options = Options(),
    private val opener: LockFileOpener = LockFileOpener.Default,
) {

    /** The canonical lock file. */
    val file: File = path.absoluteFile

    /** Non-blocking immediate attempt. Distinguishes "held" (contention, not an error). */
    fun tryAcquire(holderJson: String? = null): LockAttempt {
        val key = try {
            // Path preparation and canonicalisation happen before any mutex is taken, so a failure
            // leaves nothing locked.
            prepareAndCanonicalise()
        } catch (refused: SharedDirectoryException) {
            return notShared(refused.message ?: "shared directory unavailable")
        } catch (e: IOException) {
            return LockAttempt.Failed(path = file.path, error = e)
        }
        val slot = LockRegistry.slot(key)
        // tryAcquire never waits, not even for another coroutine in this JVM.
        if (!slot.mutex.tryLock()) {
            return LockAttempt.Held(file.path, readHolder(), inProcess = true)
        }
        val attempt = try {
            lockOnce(slot, key)
        } catch (t: Throwable) {
            // Without this, an exception from lockOnce would leave the slot mutex locked for the
            // life of the process.
            slot.mutex.unlock()
            throw t
        }
        if (attempt !is LockAttempt.Acquired) {
            slot.mutex.unlock()
            return attempt
        }
        // Holder metadata is written only after the lock is held. A failed write is logged and
        // does not undo the acquire.
        holderJson?.let { attempt.handle.writeHolder(it) }
        return attempt
    }

    /**
     * Acquires the lock, suspending instead of blocking the calling thread. Pass
     * `null` to wait forever. Re-entry for a lock this coroutine already holds is
     * a caller bug, not a scenario to silently allow — [IllegalStateException]
     * (use [withLock] for re-entry instead).
     */
    @Suppress("TooGenericExceptionCaught")
    suspend fun acquire(
        timeoutMillis: Long? = null,
        holderJson: String? = null,
    ): LockAttempt {
        val key = try {
            prepareAndCanonicalise()
        } catch (refused: SharedDirectoryException) {
            return notShared(refused.message ?: "shared directory unavailable")
        } catch (e: IOException) {
            return LockAttempt.Failed(path = file.path, error = e)
        }
        // This check must come before the slot mutex is taken. The mutex is already held by this
        // caller, so the wait below would otherwise last until the timeout, or forever.
        if (coroutineContext[HeldLocks]?.keys?.contains(key) == true) {
            error(
                "CrossProcessFileLock: $key is already held by this coroutine; " +
                    "use withLock for re-entry",
            )
        }
        // Uses monotonic nanoTime. For example, 1500 ms gives a deadline of now + 1_500_000_000
        // ns; null means no deadline.
        val deadline = timeoutMillis?.let { System.nanoTime() + it * 1_000_000 }
        val slot = LockRegistry.slot(key)
        if (deadline == null) {
            slot.mutex.lock()
        } else {
            var pollMillis = INITIAL_POLL_MILLIS
            while (!slot.mutex.tryLock()) {
                val remaining = remainingMillis(deadline)
                // Held with inProcess = true, because only the in-JVM slot mutex was busy
                // and the file was never tried.
                if (remaining <= 0) return LockAttempt.Held(file.path, readHolder(), true)
                delay(minOf(pollMillis, remaining))
                // Exponential backoff: 20, 40, 80, 160, then 250 ms for every later poll.
                pollMillis = (pollMillis * 2).coerceAtMost(MAX_POLL_MILLIS)
            }
        }
        var channel: FileChannel? = null
        var sawOverlap = false
        var acquired = false
        try {
            val opened = openChannel()
            // Returning from inside the try still runs the finally block, which frees the slot
            // mutex.
            if (opened is Opened.Refused) return opened.attempt
            channel = (opened as Opened.Ok).channel
            var pollMillis = INITIAL_POLL_MILLIS
            while (true) {
                val held = try {
                    channel.tryLock()
                } catch (e: OverlappingFileLockException) {
                    // This slot's mutex should have prevented this; treat as held
                    // rather than taking the whole process down.
                    sawOverlap = true
                    null
                }
                if (held != null) {
                    // This is set before the return so the finally block leaves the channel and
                    // slot mutex open; the Handle now owns them.
                    acquired = true
                    return Handle(this, key, channel, held, slot).also {
                        holderJson?.let(it::writeHolder)
                    }.let { LockAttempt.Acquired(it) }
                }
                if (deadline != null && remainingMillis(deadline) <= 0) {
                    return LockAttempt.Held(file.path, readHolder(), sawOverlap)
                }
                val sleep = if (deadline == null) pollMillis
                else minOf(pollMillis, remainingMillis(deadline).coerceAtLeast(1))
                delay(sleep)
                pollMillis = (pollMillis * 2).coerceAtMost(MAX_POLL_MILLIS)
            }
        } catch (e: IOException) {
            return LockAttempt.Failed(path = file.path, error = e)
        } finally {
            if (!acquired) {
                // A channel that hit OverlappingFileLockException is parked in LockRegistry rather
                // than closed, because closing any channel on a file can drop locks this JVM holds
                // on it through another channel. Every other unused channel is closed, and the
                // slot mutex is always freed when no Handle was made.
                channel?.let { if (sawOverlap) LockRegistry.park(key, it) else closeQuietly(it) }
                slot.mutex.unlock()
            }
        }
    }

    /** Acquire, run [block], release — even when [block] throws or is cancelled. */
    suspend fun <T> withLock(
        timeoutMillis: Long? = null,
        holderJson: String? = null,
        block: suspend () -> T,
    ): T {
        // Re-entry: a lock already held by this caller, through the same
        // CrossProcessFileLock instance or another instance resolving to the
        // same canonical path (e.g. one reached through a different symlink),
        // runs the block directly; acquire() would reject it. If
        // prepareAndCanonicalise() fails here, the key is null, the re-entry
        // check is skipped and acquire() below reports the real failure.
        val key = try {
            prepareAndCanonicalise()
        } catch (_: IOException) {
            null
        }
        val held = coroutineContext[HeldLocks]
        // Re-entry runs the block in the existing context; no handle is made, so nothing is
        // released here.
        if (key != null && held?.keys?.contains(key) == true) return block()
        val attempt = acquire(timeoutMillis, holderJson)
        if (attempt !is LockAttempt.Acquired) throw LockUnavailableException(attempt)
        val handle = attempt.handle
        // use() releases the handle even when block throws or is cancelled. Nested withLock calls
        // see the key added to HeldLocks and skip a second acquire.
        return handle.use { withContext(HeldLocks(held?.keys.orEmpty() + handle.key)) { block() } }
    }

    /** The holder metadata, or null when absent, unreadable, blank or oversized. */
    fun readHolder(): String? {
        val holder = options.holderFile ?: return null
        return try {
            // The size check comes before reading, so a holder file over 64 KiB is never loaded
            // into memory.
            if (!holder.isFile || holder.length() > MAX_HOLDER_BYTES) null
            else holder.readText(Charsets.UTF_8).takeIf { it.isNotBlank() }
        } catch (e: IOException) {
            null
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun lockOnce(slot: LockSlot, key: String): LockAttempt {
        val opened = try { openChannel() } catch (e: IOException) {
            return LockAttempt.Failed(file.path, e)
        }
        if (opened is Opened.Refused) return opened.attempt
        val channel = (opened as Opened.Ok).channel
        val held = try {
            channel.tryLock()
        } catch (e: OverlappingFileLockException) {
            // The channel is parked, not closed, because closing it could release a lock this JVM
            // already holds on the same file through another channel.
            LockRegistry.park(key, channel)
            return LockAttempt.Held(file.path, readHolder(), inProcess = true)
        } catch (e: IOException) {
            closeQuietly(channel)
            return LockAttempt.Failed(file.path, e)
        }
        // A null result from tryLock means another process holds the lock.
        if (held == null) {
            closeQuietly(channel)
            return LockAttempt.Held(file.path, readHolder(), inProcess = false)
        }
        return LockAttempt.Acquired(Handle(this, key, channel, held, slot))
    }

    private fun openChannel(): Opened {
        val target = file.toPath()
        if (!options.sharedAcrossUsers) {
            // Single-user: failures here surface as IOException rather than
            // NotShared.
            return Opened.Ok(opener.open(target, OPEN_OR_CREATE))
        }
        // Shared mode. A pre-existing file owned by another account raises
        // AccessDeniedException (owner-only POSIX mode, or a Windows ACL naming
        // that user) which must become NotShared — never IOException. An
        // existing file is opened first and only created when it is absent.
        repeat(MAX_CREATION_RACES) {
            try {
                return Opened.Ok(opener.open(target, OPEN_EXISTING))
            } catch (missing: NoSuchFileException) {
                // Atomic create-or-reject: a racing creator gets
                // FileAlreadyExistsException and the loop re-opens their file.
                try {
                    val channel = opener.open(target, CREATE_NEW)
                    if (options.os.isPosix()) {
                        try {
                            // The mode given at creation is masked by the process umask, so 0666
                            // is applied afterwards. If that fails, it is only logged, and the
                            // lock still works for this account.
                            opener.setPosixPermissions(target, WORLD_READ_WRITE)
                        } catch (unsupported: UnsupportedOperationException) {
                            Logger.w(TAG, "Cannot set 0666 on $target (no POSIX view): ${unsupported.message}")
                        } catch (permission: IOException) {
                            Logger.w(TAG, "Cannot set 0666 on $target; other users may not share it: ${permission.message}")
                        }
                    }
                    return Opened.Ok(channel)
                } catch (raced: FileAlreadyExistsException) {
                    // Another process won the creation race; re-open its file,
                    // which then raises AccessDeniedException if it is foreign.
                } catch (denied: AccessDeniedException) {
                    return Opened.Refused(
                        notShared("cannot create ${target.fileName}: ${denied.reason ?: "access denied"}"),
                    )
                }
            } catch (denied: AccessDeniedException) {
                return Opened.Refused(notShared(denied.reason ?: "access denied"))
            }
        }
        throw IOException("Lost the creation race for $target $MAX_CREATION_RACES times")
    }

    private fun notShared(reason: String): LockAttempt.NotShared {
        // If describing the file fails, the NotShared result still comes back, with owner and mode
        // left null.
        val described = runCatching { opener.describe(file.toPath()) }.getOrNull()
        return LockAttempt.NotShared(
            path = file.path,
            ownerUid = described?.ownerUid,
            mode = described?.mode,
            reason = reason,
        )
    }

    /**
     * Prepares the filesystem location on the calling thread (lock acquisition
     * may suspend, path preparation may not) and returns the registry key: the
     * canonical path, taken through the canonical parent so a symlinked directory
     * does not split one lock into two identities.
     */
    @Throws(IOException::class)
    private fun prepareAndCanonicalise(): String {
        val target = file.toPath()
        val parent = target.parent
            ?: throw IOException("Lock file $target has no parent directory")
        if (!Files.isDirectory(parent)) {
            // Only shared mode on Windows creates the parent with an ACL. Everywhere else, missing
            // parents are created with default permissions.
            if (options.sharedAcrossUsers && options.os == DesktopOs.WINDOWS) {
                try {
                    opener.createSharedDirectory(parent)
                } catch (failed: IOException) {
                    throw SharedDirectoryException(
                        "cannot create $parent with BUILTIN\\Users Modify: ${failed.message}",
                    )
                } catch (failed: UnsupportedOperationException) {
                    throw SharedDirectoryException("cannot set an ACL on $parent: ${failed.message}")
                }
            } else {
                Files.createDirectories(parent)
            }
        }
        // If the file exists, toRealPath also resolves a symlinked lock file. Otherwise only the
        // parent is resolved, so /a/link/x.lock with link -> /data keys as /data/x.lock.
        return if (Files.exists(target)) target.toRealPath().toString()
        else parent.toRealPath().resolve(target.fileName).toString()
    }

    /** A held lock. Closing it releases the OS lock and the in-process slot mutex. */
    class Handle internal constructor(
        private val owner: CrossProcessFileLock,
        internal val key: String,
        private val channel: FileChannel,
        private val fileLock: FileLock,
        private val slot: LockSlot,
    ) : AutoCloseable {

        /**
         * The atomic flag makes concurrent release() calls perform the release only once.
         */
        private val released = AtomicBoolean(false)
        private var holderWritten = false

        /** The lock file this handle holds. */
        val file: File get() = owner.file

        /** False after [close], or once the OS lock has been lost out from under us. */
        fun isValid(): Boolean = !released.get() && fileLock.isValid()

        /**
         * Writes holder metadata. Best-effort: write failures are logged, not
         * thrown. In shared mode the holder file is truncated in place;
         * otherwise it is replaced atomically.
         *
         * @throws IllegalStateException after [release].
         */
        fun writeHolder(json: String) {
            // isValid is also false when the OS lock was lost, so metadata is never written for a
            // lock this handle no longer holds.
            check(isValid()) { "CrossProcessFileLock: writeHolder after release" }
            val holder = owner.options.holderFile ?: return
            try {
                if (owner.options.sharedAcrossUsers) writeSharedInPlace(holder.toPath(), json)
                else writeAtomically(holder, json)
                // Only set on success, so release() clears the holder file only when this handle
                // wrote it.
                holderWritten = true
            } catch (e: IOException) {
                Logger.w(TAG, "Could not write lock holder ${holder.path}: ${e.message}")
            }
        }

        /** Idempotent; closing the channel releases the OS lock, then the slot. */
        fun release() {
            if (!released.compareAndSet(false, true)) return
            try {
                // The holder file is cleared while the OS lock is still held; clearing it after
                // release could wipe metadata just written by the next holder.
                if (holderWritten) clearHolder()
            } finally {
                try {
                    if (fileLock.isValid()) fileLock.release()
                } catch (_: IOException) {
                    // Closing the channel below releases the lock regardless.
                } finally {
                    closeQuietly(channel)
                    // The slot mutex is released last, after the channel is closed, so the next
                    // in-process acquirer cannot reach channel.tryLock while this JVM still holds
                    // the region.
                    slot.mutex.unlock()
                }
            }
        }

        override fun close() = release()

        // Best-effort: the holder file may belong to another account, so in
        // shared mode it is truncated rather than deleted.
        private fun clearHolder() {
            val holder = owner.options.holderFile ?: return
            try {
                if (owner.options.sharedAcrossUsers) {
                    val target = holder.toPath()
                    // Truncating keeps the file and its owner and permissions, so another account
                    // can still write it later.
                    owner.opener.open(target, setOf(WRITE, TRUNCATE_EXISTING)).close()
                } else {
                    Files.deleteIfExists(holder.toPath())
                }
            } catch (_: IOException) {
            }
        }

        // Shared mode: truncate in place and write through — no temp file and
        // no replace.
        private fun writeSharedInPlace(target: Path, json: String) {
            val bytes = json.toByteArray(Charsets.UTF_8)
            val channel = try {
                // Existing file, possibly owned by another account: truncate it
                // in place.
                owner.opener.open(target, setOf(WRITE, TRUNCATE_EXISTING))
            } catch (_: NoSuchFileException) {
                try {
                    // Only one creator wins. The loser falls back to truncating the winner's file.
                    val fresh = owner.opener.open(target, setOf(WRITE, StandardOpenOption.CREATE_NEW))
                    if (owner.options.os.isPosix()) {
                        runCatching {
                            owner.opener.setPosixPermissions(target, CrossProcessFileLock.WORLD_READ_WRITE)
                        }
                    }
                    fresh
                } catch (_: FileAlreadyExistsException) {
                    owner.opener.open(target, setOf(WRITE, TRUNCATE_EXISTING))
                }
            }
            channel.use {
                val buffer = ByteBuffer.wrap(bytes)
                // A single write may not consume the whole buffer, so it loops until every byte is
                // written.
                while (buffer.hasRemaining()) it.write(buffer)
                // Forces content and metadata to storage before the channel closes.
                it.force(true)
            }
        }

        private fun writeAtomically(target: File, json: String) {
            val directory = target.absoluteFile.parentFile.also { it.mkdirs() }
            // The temp file sits in the target's directory, so the move stays on one filesystem
            // and can be atomic.
            val temp = File.createTempFile(".${target.name}.", ".tmp", directory)
            try {
                temp.writeText(json, Charsets.UTF_8)
                try {
                    Files.move(
                        temp.toPath(),
                        target.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                } catch (atomic: IOException) {
                    // If the atomic move throws, a plain replacing move is tried; readers may
                    // briefly see a partial file.
                    Files.move(
                        temp.toPath(),
                        target.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                }
            } finally {
                // After a successful move the temp file is already gone. This only cleans up after
                // a failure.
                temp.delete()
            }
        }
    }

    private sealed interface Opened {
        class Ok(val channel: FileChannel) : Opened
        class Refused(val attempt: LockAttempt) : Opened
    }

    private class SharedDirectoryException(message: String) : IOException(message)

    /**
     * @property sharedAcrossUsers true lets other local accounts open the lock
     * file: on POSIX a newly created lock file is set to 0666, and on Windows a
     * missing parent directory is created with BUILTIN\Users Modify. The holder
     * file is then truncated in place rather than replaced or deleted (see
     * [Handle.writeHolder]).
     * @property holderFile optional file for holder metadata, for display and
     * diagnosis.
     * @property os decides whether POSIX permissions are set and whether a
     * Windows shared directory is created.
     */
    data class Options(
        val sharedAcrossUsers: Boolean = false,
        val holderFile: File? = null,
        val os: DesktopOs = DesktopOs.current(),
    )

    companion object {
        private const val TAG = "CrossProcessFileLock"
        private const val MAX_CREATION_RACES = 8
        private const val INITIAL_POLL_MILLIS = 20L
        private const val MAX_POLL_MILLIS = 250L
        private const val MAX_HOLDER_BYTES = 64 * 1024L

        private val OPEN_OR_CREATE: Set<OpenOption> = setOf(READ, WRITE, CREATE)
        private val OPEN_EXISTING: Set<OpenOption> = setOf(READ, WRITE)
        private val CREATE_NEW: Set<OpenOption> = setOf(READ, WRITE, StandardOpenOption.CREATE_NEW)

        // 0666, set explicitly after creation so other accounts can open the file.
        val WORLD_READ_WRITE: Set<PosixFilePermission> =
            PosixFilePermissions.fromString("rw-rw-rw-")

        /**
         * Integer division truncates: 999_999 ns left reports 0 ms.
         */
        private fun remainingMillis(deadlineNanos: Long): Long =
            (deadlineNanos - System.nanoTime()) / 1_000_000

        private fun closeQuietly(channel: FileChannel) {
            try {
                channel.close()
            } catch (_: IOException) {
            }
        }
    }
}
