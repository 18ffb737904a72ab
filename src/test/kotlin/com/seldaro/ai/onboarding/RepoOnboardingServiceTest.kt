/*
 * Indexes the sample repository into a real database, then asks RepoOnboardingService, backed by
 * ContextPackService, for a tour of that project. The tour's stops must come in a fixed order; a
 * stop with evidence in the index is grounded and cites a file, while a stop with none carries a
 * reason instead of a body. The Markdown rendering reports how many of the six stops were
 * grounded.
 */
package com.seldaro.ai.onboarding

import com.seldaro.ai.indexer.FileIndexer
import com.seldaro.ai.indexer.makeSampleRepo
import com.seldaro.ai.indexer.openRepository
import com.seldaro.ai.mcp.ContextPackService
import com.seldaro.ai.mcp.PackScope
import com.seldaro.ai.platform.DesktopFileSystem
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RepoOnboardingServiceTest {
    @TempDir
    lateinit var home: File

    @Test
    fun `the tour keeps the curriculum order, grounds what the index holds and names what it lacks`(): Unit = runBlocking {
        val sample = makeSampleRepo(home)
        // Returns the driver alongside the repository so the test can close the database at the
        // end.
        val (driver, repo) = openRepository(File(home, "home"))
        val id = repo.insertDirectory(sample.absolutePath, sample.name)
        // The empty lambda is the progress callback, which this test ignores.
        FileIndexer(repo, DesktopFileSystem()).indexDirectory(repo.fetchDirectoryById(id)!!) {}
        val service = RepoOnboardingService(contextPackService = ContextPackService(repo))

        val tour = service.buildTour(PackScope.Project("sample"), "sample")
        assertEquals(listOf("overview", "layout", "flow", "conventions", "tests", "decisions"), tour.stops.map { it.id })
        val overview = tour.stops.first()
        assertTrue(overview.isGrounded && "Main.kt" in overview.body!!, overview.toString())
        val decisions = tour.stops.last()
        // The sample repository holds nothing for the decisions stop, so it gets an unavailable
        // reason rather than a body.
        assertTrue(decisions.unavailableReason!!.startsWith("No context found"), decisions.toString())
        val markdown = service.renderMarkdown(tour)
        // The summary count comes from groundedStops, so it follows whatever number of stops found
        // evidence.
        assertTrue("${tour.groundedStops} of 6 steps found evidence" in markdown, markdown)
        driver.close()
    }
}
