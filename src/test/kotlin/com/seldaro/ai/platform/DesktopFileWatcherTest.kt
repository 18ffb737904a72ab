/*
 * Checks that DesktopFileWatcher, wrapped in DebouncedFileWatcher, reports a file written inside a
 * directory created after watching began. The steps run in the order the app uses: the collector
 * subscribes, the watcher starts, then the directory and the file appear, with delays between
 * each.
 */
package com.seldaro.ai.platform

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertTrue

class DesktopFileWatcherTest {
    @Test
    fun reportsAFileWrittenInANewSubdirectory() = runBlocking {
        val root = Files.createTempDirectory("seldaro-watch").toFile()
        val watcher = DebouncedFileWatcher(DesktopFileWatcher(), quietMillis = 100)
        try {
            val target = File(root, "src/Main.kt")
            val seen = mutableSetOf<String>()
            val collecting = launch {
                // Batches arrive only after 100 ms of quiet, so paths are gathered across batches
                // until the target's path is among them.
                watcher.changes.first { batch -> seen += batch; target.path in seen }
            }
            delay(200) // the collector subscribes before the watcher starts, as in the app
            watcher.start(setOf(root.path))
            File(root, "src").mkdirs()
            delay(300) // let the watcher register the new directory before writing into it
            target.writeText("fun main() {}")
            withTimeout(10_000) { collecting.join() }
            assertTrue(target.path in seen)
        } finally {
            watcher.stop()
            root.deleteRecursively()
        }
    }
}
