package com.seldaro.ai.cli

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import kotlin.test.assertEquals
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
}
