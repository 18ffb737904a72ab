/*
 * Tests EditorViewModel saving a file right after a keystroke. One case passes the content to save
 * explicitly; the other uses the no-argument save, which takes the active tab. Each case waits
 * twice CONTENT_DEBOUNCE_MS, so any debounced content update has fired before the file and the
 * dirty flag are checked.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.indexer.openRepository
import com.seldaro.ai.platform.DesktopFileSystem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** The editor's save: what was typed is written, and the tab stays clean after Ctrl+S. */
class EditorViewModelTest {
    @TempDir lateinit var tmp: File

    @Test
    fun `saving right after a keystroke writes the file and leaves the tab clean`() = runBlocking(Dispatchers.Main) {
        val file = File(tmp, "a.kt").apply { writeText("fun a() = 1\n") }
        val (driver, repo) = openRepository(File(tmp, "home"))
        val vm = EditorViewModel(repo, DesktopFileSystem())
        withTimeout(10_000) {
            vm.openFile(file.path)
            // Waits until the opened file is the active tab before editing it.
            vm.activeTab.first { it?.fullPath == file.path }
            vm.updateContent("fun a() = 2\n")
            // The save lands inside the keystroke's debounce window. The tab must still be clean
            // after the debounced update fires.
            vm.saveFile(file.path, "fun a() = 2\n")
            delay(EditorViewModel.CONTENT_DEBOUNCE_MS * 2)
        }
        assertEquals("fun a() = 2\n", file.readText())
        // The dirty flag is read after the wait, so a late content update that marked the tab
        // dirty again would fail here.
        assertFalse(vm.activeTab.value!!.isDirty)
        driver.close()
    }

    @Test
    fun `the save button right after a keystroke writes what was typed`() = runBlocking(Dispatchers.Main) {
        val file = File(tmp, "b.kt").apply { writeText("fun b() = 1\n") }
        val (driver, repo) = openRepository(File(tmp, "home"))
        val vm = EditorViewModel(repo, DesktopFileSystem())
        withTimeout(10_000) {
            vm.openFile(file.path)
            vm.activeTab.first { it?.fullPath == file.path }
            vm.updateContent("fun b() = 2\n")
            // With no arguments, the text written must be the typed content, even though the
            // debounce has not run yet.
            vm.saveFile()
            delay(EditorViewModel.CONTENT_DEBOUNCE_MS * 2)
        }
        assertEquals("fun b() = 2\n", file.readText())
        driver.close()
    }
}
