/*
 * Covers two indexer concerns on the sample repository. First, incremental reindexing with
 * FileIndexer, where detectChangedPaths finds edited, added and deleted files and reindexFiles
 * applies just those. Second, GitAnalyzer reading branch, history, blame, contributors, hotspots
 * and commit detail from the two-commit history that makeSampleRepo creates. tearDown clears
 * seldaro.home after each test, since openRepository sets it globally.
 */
package com.seldaro.ai.indexer

import com.seldaro.ai.platform.DesktopFileSystem
import com.seldaro.ai.platform.DesktopProcessRunner
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class IncrementalAndGitTest {
    @TempDir
    lateinit var tmp: File

    @AfterEach
    fun tearDown() {
        System.clearProperty("seldaro.home")
    }

    @Test
    fun `reindex picks up edited added and deleted files, with no embedding indexer`(): Unit = runBlocking {
        val src = makeSampleRepo(tmp)
        val (driver, repo) = openRepository(File(tmp, "home"))
        try {
            // The directory must be registered before indexing, and the stored row is read back to
            // get its id.
            val dir = repo.fetchDirectoryById(repo.insertDirectory(src.absolutePath, src.name))!!
            val indexer = FileIndexer(repo, DesktopFileSystem())
            indexer.indexDirectory(dir) { }
            // Straight after a full index nothing counts as changed.
            assertTrue(indexer.detectChangedPaths(dir).isEmpty())

            val util = File(src, "py/util.py")
            // The rewrite drops greet and defines welcome, which the symbol searches below rely
            // on.
            util.writeText("def welcome(name):\n    return name\n")
            // The modification time is pushed 5 s ahead so the edit is seen even when the rewrite
            // lands within the filesystem's timestamp resolution.
            util.setLastModified(util.lastModified() + 5_000)
            File(src, "README.md").delete()
            File(src, "go/main.go").apply { parentFile.mkdirs() }.writeText("package main\n\nfunc Hello() string { return \"hi\" }\n")

            val changed = indexer.detectChangedPaths(dir)
            // Changed paths come back absolute and include the deleted file.
            assertEquals(setOf("py/util.py", "README.md", "go/main.go").map { File(src, it).absolutePath }.toSet(), changed)
            var last: IndexProgress? = null
            indexer.reindexFiles(dir, changed, forceReembed = false) { last = it }
            // go/main.go counts as new, util.py as updated and README.md as removed.
            assertEquals("1 new, 1 updated, 1 removed, 0 unchanged", last!!.summary)

            assertTrue(repo.searchSymbols("welcome", directoryId = dir.id).isNotEmpty())
            // greet is gone even though app.py still imports and calls it, so only definitions are
            // found here.
            assertTrue(repo.searchSymbols("greet", directoryId = dir.id).isEmpty())
            assertTrue(repo.searchSymbols("Hello", directoryId = dir.id).isNotEmpty())
            assertNull(repo.fetchFileByPath(File(src, "README.md").absolutePath))
            // Once reindexed, nothing is reported as changed again.
            assertTrue(indexer.detectChangedPaths(dir).isEmpty())
        } finally {
            driver.close()
        }
    }

    @Test
    fun `git history, blame, contributors and hotspots`(): Unit = runBlocking {
        val src = makeSampleRepo(tmp)
        val git = GitAnalyzer(DesktopProcessRunner())
        val path = src.absolutePath
        assertTrue(git.isGitRepo(path))
        // The temporary root holds the sample repository but is not itself a repository.
        assertFalse(git.isGitRepo(tmp.absolutePath))
        // makeSampleRepo sets init.defaultBranch to main, so the branch name is fixed.
        assertEquals("main", git.currentBranch(path))

        val history = git.repoHistory(path, 10)
        // History is newest first.
        assertEquals(listOf("Bigger circle", "First commit"), history.map { it.message })
        assertEquals("ada@example.com", history.first().authorEmail)
        // A timestamp above 10^12 means milliseconds, not seconds.
        assertTrue(history.first().timestamp > 1_000_000_000_000L)
        assertEquals(listOf("Bigger circle", "First commit"), git.fileHistory("src/Main.kt", path, 10).map { it.message })
        assertEquals(listOf("First commit"), git.fileHistory("py/util.py", path, 10).map { it.message })

        val blame = git.blame("src/Main.kt", path)
        assertEquals(File(src, "src/Main.kt").readLines().size, blame.size)
        // Only one line contains 3.0, the line rewritten by the second commit.
        val changedLine = blame.single { "3.0" in it.content }
        assertEquals(history.first().hash, changedLine.commitHash)
        assertEquals("Ada", changedLine.author)

        assertEquals(listOf(GitContributor("Ada", "ada@example.com", 2)), git.contributors(path))
        // Main.kt is the top hotspot because both commits touched it.
        assertEquals(FileHotspot("src/Main.kt", 2), git.hotspots(path, 3).first())

        val detail = git.commitDetail(history.first().hash, path)!!
        assertEquals(listOf("src/Main.kt"), detail.files)
        assertTrue("+    val c = Circle(3.0)" in detail.diff, detail.diff)
        // A since value that is not a plain date yields an empty history rather than an error.
        assertTrue(git.repoHistory(path, 10, sinceIso8601 = "1 day; rm -rf").isEmpty())
    }
}
