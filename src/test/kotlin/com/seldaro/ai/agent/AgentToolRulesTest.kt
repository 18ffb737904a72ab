/*
 * Checks the path rules of the file tools: write_file writes only inside the directories its
 * lambda returns and refuses an outside path or one that climbs out with "..", a staging
 * interceptor takes the write instead of the disk, the argument sweep refuses a path buried deep
 * in nested arrays, and move_file onto its own path leaves the file intact.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.platform.DesktopFileSystem
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class AgentToolRulesTest {
    @TempDir lateinit var dir: File

    /**
     * Builds the path and content arguments write_file reads.
     */
    private fun args(path: String, content: String) = buildJsonObject {
        put("path", JsonPrimitive(path)); put("content", JsonPrimitive(content))
    }

    @Test
    fun `write_file stays inside the trusted directories`() = runBlocking {
        val repo = File(dir, "repo").apply { mkdirs() }
        val tool = AgentTool.WriteFile(DesktopFileSystem(), { listOf(repo.path) })

        tool.execute(args(File(repo, "a.txt").path, "hello"))
        assertEquals("hello", File(repo, "a.txt").readText())

        val outside = File(dir, "outside.txt")
        assertTrue(tool.execute(args(outside.path, "x")).startsWith("Error"))
        // The text starts inside repo but ".." leads back out, and the call must still be refused.
        assertTrue(tool.execute(args("${repo.path}/../outside.txt", "x")).startsWith("Error"))
        // Neither refused call created the file.
        assertFalse(outside.exists())
    }

    @Test
    fun `write_file with a staging interceptor stages instead of writing`() = runBlocking {
        val repo = File(dir, "repo").apply { mkdirs() }
        val staged = mutableListOf<String>()
        val interceptor = object : EditStagingInterceptor {
            override fun isStagingEnabled() = true
            override suspend fun stage(filePath: String, originalContent: String?, newContent: String, rationale: String?): String {
                staged += filePath
                return "Staged edit to $filePath"
            }
        }
        val tool = AgentTool.WriteFile(DesktopFileSystem(), { listOf(repo.path) }, interceptor)
        tool.execute(args(File(repo, "b.txt").path, "new"))
        // The interceptor got the path and the file was never written.
        assertEquals(listOf(File(repo, "b.txt").path), staged)
        assertFalse(File(repo, "b.txt").exists())
    }

    @Test
    fun `a path nested past the argument sweep's depth is refused`() {
        val repo = File(dir, "repo").apply { mkdirs() }
        var nested: JsonElement = JsonPrimitive(File(dir, "outside.txt").path)
        // Wraps the outside path in 40 nested arrays; the verdict must be Refused even though the
        // top-level path is inside repo.
        repeat(40) { nested = JsonArray(listOf(nested)) }
        val verdict = sweepArguments(buildJsonObject { put("path", JsonPrimitive(File(repo, "a.txt").path)); put("paths", nested) }, listOf(repo.path))
        assertTrue(verdict is PathJailVerdict.Refused, verdict.toString())
    }

    @Test
    fun `move_file onto its own path keeps the content`() = runBlocking {
        val repo = File(dir, "repo").apply { mkdirs() }
        val file = File(repo, "c.txt").apply { writeText("keep me") }
        val moveArgs = buildJsonObject {
            // Source and destination are the same file with overwrite on; the content must survive
            // the move.
            put("source", JsonPrimitive(file.path)); put("destination", JsonPrimitive(file.path)); put("overwrite", JsonPrimitive(true))
        }
        AgentTool.MoveFile(DesktopFileSystem(), { listOf(repo.path) }).execute(moveArgs)
        assertEquals("keep me", file.readText())
    }
}
