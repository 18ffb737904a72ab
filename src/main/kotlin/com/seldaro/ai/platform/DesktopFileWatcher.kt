/*
 * Watches directory trees with a JDK WatchService on one daemon thread. start replaces any
 * previous session, registers every directory under the roots and starts the poll loop. The loop
 * turns each signalled key into one set of changed paths and registers directories created under a
 * watched one. The key-to-directory map is shared by the registering caller and the poll thread,
 * and stop closes the service, which ends the loop.
 */
package com.seldaro.ai.platform

import com.seldaro.ai.common.Constants
import java.io.IOException
import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystems
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardWatchEventKinds.ENTRY_CREATE
import java.nio.file.StandardWatchEventKinds.ENTRY_DELETE
import java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY
import java.nio.file.StandardWatchEventKinds.OVERFLOW
import java.nio.file.WatchKey
import java.nio.file.WatchService
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * [FileWatcher] over the JDK's WatchService. Every directory under the roots is registered
 * (skipping [Constants.ignoredDirectories]), new directories as they appear; each batch of
 * events on one directory is emitted as one set of absolute paths.
 */
class DesktopFileWatcher : FileWatcher {
    /**
     * The poll thread emits with tryEmit, which never blocks it. With no collector a batch is
     * discarded, and once 256 batches are waiting for slow collectors, further batches are
     * dropped.
     */
    private val _changes = MutableSharedFlow<Set<String>>(extraBufferCapacity = 256)
    override val changes: Flow<Set<String>> = _changes

    private var service: WatchService? = null
    private var thread: Thread? = null

    override fun isSupported(): Boolean = true

    @Synchronized
    override fun start(roots: Set<String>) {
        // Stopping first means a second start replaces the old service and thread instead of
        // running two.
        stop()
        val watchService = FileSystems.getDefault().newWatchService()
        // The map is concurrent because the poll thread reads it and also adds and removes keys.
        val dirs = ConcurrentHashMap<WatchKey, Path>()
        roots.forEach { registerTree(watchService, Paths.get(it).toAbsolutePath(), dirs) }
        service = watchService
        thread = Thread({ poll(watchService, dirs) }, "desktop-file-watcher").apply {
            isDaemon = true
            start()
        }
    }

    @Synchronized
    override fun stop() {
        // Closing makes the blocked take() throw ClosedWatchServiceException, which ends that
        // thread's loop; the thread is not joined.
        service?.let { runCatching { it.close() } }
        service = null
        thread = null
    }

    private fun poll(watchService: WatchService, dirs: MutableMap<WatchKey, Path>) {
        while (true) {
            val key = try {
                watchService.take()
            } catch (_: ClosedWatchServiceException) {
                return
            } catch (_: InterruptedException) {
                return
            }
            // A key missing from the map yields no paths, though it is still reset.
            val dir = dirs[key]
            val changed = LinkedHashSet<String>()
            for (event in key.pollEvents()) {
                // OVERFLOW events carry no path, so events lost to overflow are not reported.
                if (event.kind() == OVERFLOW || dir == null) continue
                // Event contexts are names relative to the watched directory; resolving them
                // against the absolute dir gives absolute paths.
                val child = dir.resolve(event.context() as Path)
                // A new directory's tree is registered so its later contents are watched; symbolic
                // links are not followed for this check.
                if (event.kind() == ENTRY_CREATE && Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
                    runCatching { registerTree(watchService, child, dirs) }
                }
                // The created directory is itself still reported as a change.
                changed += child.toString()
            }
            // reset() returns false once the directory is gone or the key is cancelled, and then
            // its entry is dropped.
            if (!key.reset()) dirs.remove(key)
            if (changed.isNotEmpty()) _changes.tryEmit(changed)
        }
    }

    private fun registerTree(watchService: WatchService, root: Path, dirs: MutableMap<WatchKey, Path>) {
        // A root that is not a directory is skipped without a log entry.
        if (!Files.isDirectory(root)) return
        try {
            Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                    // The root itself is never skipped, even when its name is on the ignore list.
                    if (dir != root && dir.fileName?.toString() in Constants.ignoredDirectories) {
                        return FileVisitResult.SKIP_SUBTREE
                    }
                    dirs[dir.register(watchService, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE)] = dir
                    return FileVisitResult.CONTINUE
                }

                // Unreadable entries are passed over so that one bad directory does not stop the
                // walk.
                override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
            })
        } catch (e: IOException) {
            // Registration failures are logged and start carries on; for that root, only
            // directories registered before the error are watched.
            Logger.w("FileWatcher", "cannot watch $root: ${e.message}")
        } catch (_: ClosedWatchServiceException) {
            // stop() ran while the tree was being registered.
        }
    }
}
