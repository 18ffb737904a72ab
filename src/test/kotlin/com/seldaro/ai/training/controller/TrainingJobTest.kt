package com.seldaro.ai.training.controller

import com.seldaro.ai.engine.registry.DesktopLocalModelRegistry
import com.seldaro.ai.training.BackendInfo
import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.training.InMemoryModelFeedbackStore
import com.seldaro.ai.training.InMemoryTrainingJobStore
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.MethodMatrix
import com.seldaro.ai.training.ObjectiveMethods
import com.seldaro.ai.training.ProvisionProgress
import com.seldaro.ai.training.RuntimeStatus
import com.seldaro.ai.training.ShortRunResult
import com.seldaro.ai.training.StopMode
import com.seldaro.ai.training.TrainerLaunch
import com.seldaro.ai.training.TrainerRuntime
import com.seldaro.ai.training.lease.OwnerKind
import com.seldaro.ai.training.process.ChildEnv
import com.seldaro.ai.training.process.ShortRun
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** Training jobs run through the controller, its engine and the trainer stand-in in stubs/trainer. */
class TrainingJobTest {
    private val home = Files.createTempDirectory("seldaro-training").toFile()
    private val trainingRoot = File(home, "training")

    /** The provisioned runtime: python3 with the stand-in trainer on its path. */
    private val runtime = object : TrainerRuntime {
        private val trainerDir = File("stubs/trainer").absoluteFile
        override val status = MutableStateFlow<RuntimeStatus>(RuntimeStatus.Ready("hf-cpu", "0.0-standin", ""))
        override suspend fun capabilities(refresh: Boolean) = CapabilityReport(
            backends = listOf(BackendInfo("hf-cpu", available = true, verified = true, profile = "hf-cpu")),
            methods = MethodMatrix(mapOf("hf-cpu" to mapOf("sft" to ObjectiveMethods(mapOf("lora" to true))))),
        )
        override fun specSchemaJson() = "{}"
        override fun specExample(name: String): String? = null
        override fun provision(profile: String?): Flow<ProvisionProgress> = emptyFlow()
        override fun launchFor(profile: String) =
            TrainerLaunch("python3", trainerDir.path, profile, "", mapOf("SELDARO_STANDIN_STEP_SECONDS" to "0.3"), null)
        override suspend fun runShort(args: List<String>, stdin: String?, timeoutMillis: Long): ShortRunResult {
            val env = ChildEnv.builder(System.getenv(), com.seldaro.ai.platform.DesktopOs.current()).python(trainerDir.path).build()
            val out = ShortRun.run(listOf("python3", "-X", "utf8", "-u", "-m", "seldaro_trainer") + args, env, timeoutMillis, stdin = stdin)
            return ShortRunResult(out.exitCode, out.stdout, out.stderrTail, out.timedOut, out.durationMillis)
        }
    }

    private val store = InMemoryTrainingJobStore()
    private val controller = DesktopTrainingController(
        DesktopTrainingConfig(trainingRoot, File(home, "models"), home, jobsPollMillis = 100),
        store, runtime, DesktopLocalModelRegistry(File(home, "models")), InMemoryModelFeedbackStore(),
        gpuLease = null, sleepInhibitor = null,
    )

    private fun spec(rows: Int): String {
        val data = File(home, "train.jsonl")
        data.writeText((1..rows).joinToString("\n") { """{"messages":[{"role":"user","content":"q$it"},{"role":"assistant","content":"a$it"}]}""" })
        return """{"spec_version":1,"name":"demo",
            "base_model":{"source":"hf","repo":"Qwen/Qwen3-0.6B","revision":"0123456789abcdef0123456789abcdef01234567"},
            "dataset":{"format":"chat","train":{"source":"path","path":"${data.path}"}},
            "method":{"objective":"sft","adapter":"lora"},
            "hyperparameters":{"per_device_batch_size":2,"gradient_accumulation_steps":1,"epochs":1},
            "checkpointing":{"save_every_steps":2},
            "runtime":{"backend":"hf-cpu","require_accelerator":false},
            "output":{"register":false}}"""
    }

    private suspend fun settled(jobId: String) = withTimeout(60_000) {
        controller.observe(jobId).first { it.isSettled }
    }

    @AfterEach
    fun close() = runBlocking {
        controller.shutdown(5_000)
        home.deleteRecursively()
        Unit
    }

    @Test
    fun `a started job runs through the trainer to success with its events and metrics`() = runBlocking {
        controller.claimOwnership(OwnerKind.SERVE, null)
        val started = controller.start(spec(rows = 6), null, "test")

        val snapshot = settled(started.jobId)
        assertEquals(JobState.SUCCEEDED, snapshot.summary.state)
        assertEquals(3, snapshot.summary.stepsDone)
        val series = controller.metrics(started.jobId, -1, 100)
        assertEquals(listOf(1L, 2L, 3L), series.points.filter { it.kind == "train" }.map { it.step })
        val types = controller.eventsPage(started.jobId, 0, 0, 200).events.map { it["type"].toString().trim('"') }
        assertTrue(types.containsAll(listOf("hello", "step", "checkpoint", "done")), types.toString())
        assertEquals(started.jobId, controller.list(com.seldaro.ai.training.JobFilter()).single().id)
    }

    @Test
    fun `a checkpoint stop request ends the run at its next checkpoint as cancelled`() = runBlocking {
        controller.claimOwnership(OwnerKind.SERVE, null)
        val started = controller.start(spec(rows = 40), null, "test")
        withTimeout(60_000) { controller.observe(started.jobId).first { it.summary.stepsDone >= 1 } }

        controller.cancel(started.jobId, StopMode.CHECKPOINT, "test")

        val snapshot = settled(started.jobId)
        assertEquals(JobState.CANCELLED, snapshot.summary.state)
        assertTrue(snapshot.summary.stepsDone < 20, "stopped at step ${snapshot.summary.stepsDone}")
        val events = controller.eventsPage(started.jobId, 0, 0, 500).events.map { it["type"].toString().trim('"') }
        assertTrue(events.indexOf("stop_ack") > events.lastIndexOf("checkpoint") - 1 && "stop_ack" in events, events.toString())
        assertTrue(store.get(started.jobId)!!.checkpointPath != null)
    }

    @Test
    fun `a jump in the runner event numbers is reported as an event gap`() = runBlocking {
        controller.claimOwnership(OwnerKind.SERVE, null)
        val started = controller.start(spec(rows = 40), null, "test")
        withTimeout(60_000) { controller.observe(started.jobId).first { it.summary.stepsDone >= 1 } }

        TrainingLayout(trainingRoot).run(started.jobId).runnerEvents(1)
            .appendText("""{"v":1,"rseq":1000,"ts":"2026-01-01T00:00:00Z","type":"heartbeat","phase":"training"}""" + "\n")

        val gap = withTimeout(30_000) {
            var found: String? = null
            while (found == null) {
                found = controller.eventsPage(started.jobId, 0, 1_000, 500).events
                    .firstOrNull { "event_gap" in it.toString() }?.toString()
            }
            found
        }
        assertTrue("rseq jumped to 1000" in gap, gap)
        controller.cancel(started.jobId, StopMode.NOW, "test")
        Unit
    }
}
