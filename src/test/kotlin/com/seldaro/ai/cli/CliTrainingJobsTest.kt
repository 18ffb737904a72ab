package com.seldaro.ai.cli

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test

/** Training-side jobs of the CLI through `runCli --local`, under a temporary home. */
class CliTrainingJobsTest {
    private fun run(vararg argv: String): Pair<Int, JsonObject> {
        val bytes = ByteArrayOutputStream()
        val code = runCli(argv.toList(), PrintStream(bytes, true, Charsets.UTF_8))
        return code to CLI_JSON.parseToJsonElement(bytes.toString(Charsets.UTF_8).trim().lines().last()).jsonObject
    }

    @Test
    fun `dataset add registers a file under the home and dataset list shows it`() {
        val home = Files.createTempDirectory("cli-train").toFile()
        System.setProperty("seldaro.home", home.absolutePath)
        try {
            val file = File(home, "chat.jsonl").apply {
                writeText(
                    """{"messages":[{"role":"user","content":"hi"},{"role":"assistant","content":"hello"}]}""" + "\n" +
                        """{"messages":[{"role":"user","content":"a"},{"role":"assistant","content":"b"}]}""" + "\n",
                )
            }
            val (code, added) = run("dataset", "add", file.absolutePath, "--local", "--json", "--yes")
            assertEquals(0, code, added.toString())
            val payload = added["payload"]!!.jsonObject
            assertEquals("2", payload["rows"]!!.jsonPrimitive.content)

            val (listCode, listed) = run("dataset", "list", "--local", "--json")
            assertEquals(0, listCode)
            assertEquals(
                listOf(payload["id"]!!.jsonPrimitive.content),
                listed["payload"]!!.jsonObject["datasets"]!!.jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.content },
            )
        } finally {
            System.clearProperty("seldaro.home")
        }
    }
    @Test
    fun `train schema serves the bundled schema and train validate refuses an incomplete spec`() {
        val home = Files.createTempDirectory("cli-train").toFile()
        System.setProperty("seldaro.home", home.absolutePath)
        try {
            val (code, schema) = run("train", "schema", "--local", "--json")
            assertEquals(0, code)
            assertEquals("Training spec v1", schema["payload"]!!.jsonObject["title"]!!.jsonPrimitive.content)

            val spec = File(home, "spec.json").apply { writeText("""{"spec_version":1}""") }
            val (badCode, refused) = run("train", "validate", spec.absolutePath, "--local", "--json")
            assertNotEquals(0, badCode)
            val error = refused["error"]!!.jsonObject
            assertEquals("spec_invalid", error["code"]!!.jsonPrimitive.content)
            assertTrue(error["detail"]!!.jsonObject["issues"]!!.jsonArray.any {
                it.jsonObject["path"]!!.jsonPrimitive.content == "/name"
            })
        } finally {
            System.clearProperty("seldaro.home")
        }
    }
}
