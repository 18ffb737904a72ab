/*
 * Checks HeadlessRepoIndexer on the sample repository with no embedding indexer. A zero budget
 * skips indexing and reports state NONE. A generous budget indexes all five text files, with state
 * LEXICAL_ONLY and a summary that notes the missing embeddings. The finally block closes the
 * driver and clears the seldaro.home property that openRepository set, so later tests do not
 * inherit this database location.
 */
package com.seldaro.ai.indexer

import com.seldaro.ai.agent.HeadlessGroundingNotice
import com.seldaro.ai.platform.DesktopFileSystem
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertIs

class HeadlessRepoIndexerTest {
    @Test
    fun `indexes a repository within its budget, lexical only without embeddings, skipped with a zero budget`(@TempDir tmp: File): Unit = runBlocking {
        val src = makeSampleRepo(tmp)
        val (driver, repo) = openRepository(File(tmp, "home"))
        try {
            val indexer = HeadlessRepoIndexer(repo, FileIndexer(repo, DesktopFileSystem()))

            // A budget of 0 ms yields Skipped rather than a partial index.
            val skipped = indexer.indexRepo(src.absolutePath, budgetMs = 0)
            assertIs<NodeIndexOutcome.Skipped>(skipped)
            assertEquals(HeadlessGroundingNotice.IndexState.NONE, skipped.state)

            val outcome = indexer.indexRepo(src.absolutePath, budgetMs = 60_000)
            assertIs<NodeIndexOutcome.Indexed>(outcome)
            assertEquals(5, outcome.files)
            // FileIndexer is built without an embedder, which is why the state is LEXICAL_ONLY.
            assertEquals(HeadlessGroundingNotice.IndexState.LEXICAL_ONLY, outcome.state)
            assertEquals("indexed 5 file(s) — 5 new, 0 updated, 0 removed, 0 unchanged (no embeddings)", outcome.summary)
        } finally {
            driver.close()
            System.clearProperty("seldaro.home")
        }
    }
}
