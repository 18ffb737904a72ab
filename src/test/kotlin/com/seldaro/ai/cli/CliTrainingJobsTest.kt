/*
 * Runs the CLI's dataset, train and model commands against a fresh temporary home for each test
 * and reads every result from the JSON object on the last output line. The home goes in through
 * the process-wide seldaro.home property, which is set before the first runCli call and cleared in
 * finally. The training-job test also starts `serve` as a child JVM with the same home. It then
 * drives that process with later in-process calls and one --remote watch over its local API port.
 */
package com.seldaro.ai.cli

import com.seldaro.ai.engine.tinyGguf
import com.seldaro.ai.training.controller.standInSpec
import com.seldaro.ai.training.spec.SpecValidator
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.assertTimeoutPreemptively
import org.junit.jupiter.api.Test

/** Training-side jobs of the CLI through `runCli --local`, under a temporary home. */
class CliTrainingJobsTest {
    /**
     * Throws when the last line is not a JSON object, which fails the test.
     */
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
            // Two JSONL rows, each a user and assistant message pair, so the added dataset reports
            // rows 2.
            val file = File(home, "chat.jsonl").apply {
                writeText(
                    """{"messages":[{"role":"user","content":"hi"},{"role":"assistant","content":"hello"}]}""" + "\n" +
                        """{"messages":[{"role":"user","content":"a"},{"role":"assistant","content":"b"}]}""" + "\n",
                )
            }
            val (code, added) = run("dataset", "add", file.absolutePath, "--local", "--json", "--yes")
            // On failure, the message shows the whole JSON result.
            assertEquals(0, code, added.toString())
            val payload = added["payload"]!!.jsonObject
            assertEquals("2", payload["rows"]!!.jsonPrimitive.content)

            val (listCode, listed) = run("dataset", "list", "--local", "--json")
            assertEquals(0, listCode)
            // The fresh home holds no other dataset, so the list must be exactly the one just
            // added.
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
            // The example the help names is bundled and passes the local validation; an unknown name is a usage error.
            val (exampleCode, example) = run("train", "schema", "--example", "minimal-agent", "--local", "--json")
            assertEquals(0, exampleCode, example.toString())
            // Checks the served example with the in-process SpecValidator, not only through the
            // CLI.
            assertTrue(SpecValidator.validate(example["payload"]!!).ok)
            assertEquals(64, run("train", "schema", "--example", "none", "--local", "--json").first)

            // Only spec_version is given, so the issues list must include the missing /name field.
            // The exit code only has to be non-zero.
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

    @Test
    fun `train start queues on a running serve, list, status and logs show the job, cancel on the owner settles it`() {
        val home = Files.createTempDirectory("cli-train").toFile()
        val spec = File(home, "spec.json").apply { writeText(standInSpec(home, 2)) }
        // `serve` runs as its own process, the training owner; an empty hosts file keeps its
        // runtime setup off the network.
        val hosts = File(home, "hosts").apply { writeText("") }
        // A port found free by binding and releasing it. serve gets it through
        // SELDARO_LOCAL_API_PORT, and the watch call later connects to it.
        val apiPort = ServerSocket(0).use { it.localPort }
        // Starts serve with the test's own java binary and class path, so it runs the code under
        // test. stderr is dropped and stdout is kept for the ready line.
        val serve = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "-Dseldaro.home=${home.path}",
            "-Djdk.net.hosts.file=${hosts.path}", "-cp", System.getProperty("java.class.path"),
            "com.seldaro.ai.cli.SeldaroCliMainKt", "serve", "--local", "--json",
        ).redirectError(ProcessBuilder.Redirect.DISCARD).apply {
            environment()["SELDARO_LOCAL_API_PORT"] = apiPort.toString()
            // serve gets its MCP port the same way, as a free ephemeral one.
            environment()["SELDARO_MCP_PORT"] = ServerSocket(0).use { it.localPort }.toString()
        }.start()
        // Set only after the child started, so it affects the in-process runCli calls. serve got
        // the home through -Dseldaro.home.
        System.setProperty("seldaro.home", home.absolutePath)
        try {
            // Blocks reading serve's stdout until a line contains "ready" in quotes. It is false
            // only when the stream ends first, for instance when serve exits.
            val ready = serve.inputStream.bufferedReader().lineSequence().any { "\"ready\"" in it }
            assertTrue(ready, "serve did not become ready")
            val (code, started) = run("train", "start", spec.absolutePath, "--local", "--json", "--yes")
            assertEquals(0, code, started.toString())
            val job = started["payload"]!!.jsonObject["job_id"]!!.jsonPrimitive.content

            val (_, listed) = run("train", "list", "--kind", "train", "--local", "--json")
            assertEquals(listOf(job), listed["payload"]!!.jsonObject["jobs"]!!.jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.content })
            val (_, status) = run("train", "status", job, "--local", "--json")
            // Start only queues the job, so its state is queued here.
            assertEquals("queued", status["payload"]!!.jsonObject["job"]!!.jsonObject["state"]!!.jsonPrimitive.content)
            val (logsCode, _) = run("train", "logs", job, "--local", "--json")
            assertEquals(0, logsCode)
            val (cancelCode, cancelled) = run("train", "cancel", job, "--local", "--json", "--yes")
            assertEquals(0, cancelCode, cancelled.toString())
            val (_, after) = run("train", "status", job, "--local", "--json")
            assertEquals("cancelled", after["payload"]!!.jsonObject["job"]!!.jsonObject["state"]!!.jsonPrimitive.content)
            // Following the settled job over the local API ends at its end with the result line.
            val (_, watched) = assertTimeoutPreemptively(Duration.ofSeconds(60)) {
                run("train", "watch", job, "--remote", "--endpoint", "http://127.0.0.1:$apiPort", "--json")
            }
            // Watching a cancelled job ends with the job_cancelled error on its last line; the
            // exit code is not checked.
            assertEquals("job_cancelled", watched["error"]!!.jsonObject["code"]!!.jsonPrimitive.content)
        } finally {
            // Kills serve even when an assertion failed, so no child JVM outlives the test.
            serve.destroyForcibly()
            System.clearProperty("seldaro.home")
        }
    }

    @Test
    fun `model import follows its job to a registered model that list, info, rate and rm reach`() {
        val home = Files.createTempDirectory("cli-model").toFile()
        System.setProperty("seldaro.home", home.absolutePath)
        try {
            val gguf = File(home, "tiny.gguf").apply { writeBytes(tinyGguf()) }
            val (code, imported) = run("model", "import", gguf.absolutePath, "--name", "tiny", "--local", "--json", "--yes")
            assertEquals(0, code, imported.toString())
            // import waits for its job, so the first reply already carries the final state
            // succeeded.
            assertEquals("succeeded", imported["payload"]!!.jsonObject["state"]!!.jsonPrimitive.content)

            val (_, listed) = run("model", "list", "--local", "--json")
            // single() throws unless exactly one model is registered in the fresh home.
            val id = listed["payload"]!!.jsonObject["models"]!!.jsonArray.single().jsonObject["id"]!!.jsonPrimitive.content
            val (_, info) = run("model", "info", id, "--local", "--json")
            assertEquals("llama", info["payload"]!!.jsonObject["gguf"]!!.jsonObject["architecture"]!!.jsonPrimitive.content)
            val (_, rated) = run("model", "rate", id, "--verdict", "good", "--prompt", "hi", "--output", "hello", "--local", "--json", "--yes")
            // samples_for_model counts this model's ratings, so it is 1 after the single rating
            // here.
            assertEquals("1", rated["payload"]!!.jsonObject["samples_for_model"]!!.jsonPrimitive.content)
            val (rmCode, _) = run("model", "rm", id, "--local", "--json", "--yes")
            assertEquals(0, rmCode)
            val (missingCode, missing) = run("model", "info", id, "--local", "--json")
            // A missing model exits 1, apart from 64 for usage and 5 for an unreachable app.
            assertEquals(1, missingCode)
            assertEquals("model_not_found", missing["error"]!!.jsonObject["code"]!!.jsonPrimitive.content)
        } finally {
            System.clearProperty("seldaro.home")
        }
    }
}
