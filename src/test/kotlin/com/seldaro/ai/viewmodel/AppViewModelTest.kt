/*
 * Runs AppViewModel over an on-disk repository, a FileIndexer with an empty embedding registry,
 * and a FileWatcher from fakeWatcher. Each test sets the watcher's changes, support flag and start
 * callback. Tests push watcher events or edit the directory table directly, then wait on the
 * directories, autoReindexPending and totalSymbolCount flows.
 */
package com.seldaro.ai.viewmodel

import com.russhwolf.settings.PropertiesSettings
import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.db.VectorIndex
import com.seldaro.ai.indexer.EmbeddingIndexer
import com.seldaro.ai.indexer.FileIndexer
import com.seldaro.ai.indexer.makeSampleRepo
import com.seldaro.ai.indexer.openRepository
import com.seldaro.ai.platform.DesktopFileSystem
import com.seldaro.ai.platform.FileWatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.Properties

/**
 * Auto-reindex: of the paths the watcher reports, only those under an indexed folder are queued.
 * Projects: an added folder is indexed, and removing it takes its symbols and chunks with it.
 */
class AppViewModelTest {
    @TempDir lateinit var tmp: File

    /**
     * The returned watcher emits only what the test sends on changes. It calls onStart every time
     * the view model starts it, so starts can be counted.
     */
    private fun fakeWatcher(
        changes: MutableSharedFlow<Set<String>> = MutableSharedFlow(),
        supported: Boolean = true,
        onStart: () -> Unit = {},
    ) = object : FileWatcher {
        override fun isSupported() = supported
        override val changes = changes
        override fun start(roots: Set<String>) = onStart()
        override fun stop() {}
    }

    @Test
    fun `watcher changes under an indexed folder are queued for reindex`() = runBlocking(Dispatchers.Main) {
        val project = File(tmp, "project").apply { mkdirs() }
        val (driver, repo) = openRepository(File(tmp, "home"))
        // Registered before the view model exists, so the view model's first directory load
        // already holds this folder.
        repo.insertDirectory(project.absolutePath, project.name)
        val changes = MutableSharedFlow<Set<String>>()
        val none = EmbeddingProviderRegistry(emptyList())
        val indexer = FileIndexer(repo, DesktopFileSystem(), EmbeddingIndexer(repo, none, PropertiesSettings(Properties()), VectorIndex()))
        val vm = AppViewModel(repo, indexer, DesktopFileSystem(), fakeWatcher(changes = changes))
        withTimeout(10_000) {
            vm.directories.first { it.isNotEmpty() }
            // A MutableSharedFlow with no replay drops emissions that have no collector, so the
            // test waits until the view model subscribes before emitting.
            changes.subscriptionCount.first { it > 0 }
            // Two paths lie under project and one lies outside it. Only the two count, so pending
            // becomes 2.
            changes.emit(setOf(File(project, "a.kt").path, File(project, "b.kt").path, File(tmp, "elsewhere.kt").path))
            assertEquals(2, vm.autoReindexPending.first { it > 0 })
        }
        driver.close()
    }

    @Test
    fun `auto-reindex turned off stays off when the project list changes`() = runBlocking(Dispatchers.Main) {
        val (driver, repo) = openRepository(File(tmp, "home"))
        repo.insertDirectory(File(tmp, "one").apply { mkdirs() }.absolutePath, "one")
        val starts = MutableStateFlow(0)
        val none = EmbeddingProviderRegistry(emptyList())
        val indexer = FileIndexer(repo, DesktopFileSystem(), EmbeddingIndexer(repo, none, PropertiesSettings(Properties()), VectorIndex()))
        // Counts watcher starts. With auto-reindex on, the first start happens at launch over the
        // one registered folder.
        val vm = AppViewModel(repo, indexer, DesktopFileSystem(), fakeWatcher(onStart = { starts.value++ }))
        withTimeout(10_000) {
            // Waits for that first start before auto-reindex is turned off.
            starts.first { it > 0 }
            vm.setAutoReindexEnabled(false)
            repo.insertDirectory(File(tmp, "two").apply { mkdirs() }.absolutePath, "two")
            // The changed root set is the case under test: with auto-reindex off, the view model
            // must not start the watcher for the new list.
            vm.refreshStats()
            vm.directories.first { it.size == 2 }
            // Leaves time for any late start before the count is checked, outside the timeout.
            delay(500)
        }
        assertEquals(1, starts.value)
        driver.close()
    }

    @Test
    fun `a removed project leaves no symbols or chunks behind`() = runBlocking(Dispatchers.Main) {
        val src = makeSampleRepo(tmp)
        val (driver, repo) = openRepository(File(tmp, "home"))
        val none = EmbeddingProviderRegistry(emptyList())
        val indexer = FileIndexer(repo, DesktopFileSystem(), EmbeddingIndexer(repo, none, PropertiesSettings(Properties()), VectorIndex()))
        // An unsupported watcher keeps file events out of this test.
        val vm = AppViewModel(repo, indexer, DesktopFileSystem(), fakeWatcher(supported = false))
        withTimeout(20_000) {
            vm.addDirectory(src.absolutePath)
            // A non-null lastIndexed marks indexing as finished, and single() also requires
            // exactly one folder.
            val dir = vm.directories.first { dirs -> dirs.any { it.lastIndexed != null } }.single()
            vm.totalSymbolCount.first { it > 0 }
            vm.removeDirectory(dir.id)
            vm.directories.first { it.isEmpty() }
        }
        // Checked against the repository itself, not the view model's counts, once the directory
        // list is empty.
        assertEquals(0L, repo.totalSymbolCount())
        assertEquals(0L, repo.totalChunkCount())
        driver.close()
    }
}
