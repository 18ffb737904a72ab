/*
 * Supplies the fixtures the controller tests share: a TrainerRuntime that reports itself ready on
 * hf-cpu and launches the trainer package with python3, a controller factory that wires it in with
 * in-memory stores, and a spec writer that lays down a chat dataset and returns a JSON spec
 * pointing at it. The runtime's capability report and the spec agree on backend hf-cpu with
 * objective sft over a lora adapter. Only standInSpec writes train.jsonl, so tests call it before
 * anything reads that file.
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.engine.registry.DesktopLocalModelRegistry
import com.seldaro.ai.platform.DesktopOs
import com.seldaro.ai.training.BackendInfo
import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.training.InMemoryModelFeedbackStore
import com.seldaro.ai.training.InMemoryTrainingJobStore
import com.seldaro.ai.training.MethodMatrix
import com.seldaro.ai.training.ObjectiveMethods
import com.seldaro.ai.training.ProvisionProgress
import com.seldaro.ai.training.RuntimeStatus
import com.seldaro.ai.training.ShortRunResult
import com.seldaro.ai.training.TrainerLaunch
import com.seldaro.ai.training.TrainerRuntime
import com.seldaro.ai.training.TrainingJobStore
import com.seldaro.ai.training.inference.HostMemory
import com.seldaro.ai.training.inference.HostMemoryProbe
import com.seldaro.ai.training.process.ChildEnv
import com.seldaro.ai.training.process.ShortRun
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow

/** A provisioned CPU runtime for tests: python3 with the trainer stand-in of stubs/trainer on its path. */
class StandInRuntime(private val stepSeconds: String = "0.3") : TrainerRuntime {
    /**
     * Resolved against the JVM's working directory when the runtime is built, so tests must run
     * from the directory that holds stubs/trainer; every launch and short run uses this one path.
     */
    private val trainerDir = File("stubs/trainer").absoluteFile
    /**
     * Nothing in this class changes the flow, so it stays Ready for as long as the runtime lives.
     */
    override val status = MutableStateFlow<RuntimeStatus>(RuntimeStatus.Ready("hf-cpu", "0.0-standin", ""))
    /**
     * Ignores refresh and always reports one available, verified hf-cpu backend whose only method
     * entry is sft with lora enabled.
     */
    override suspend fun capabilities(refresh: Boolean) = CapabilityReport(
        backends = listOf(BackendInfo("hf-cpu", available = true, verified = true, profile = "hf-cpu")),
        methods = MethodMatrix(mapOf("hf-cpu" to mapOf("sft" to ObjectiveMethods(mapOf("lora" to true))))),
    )
    override fun specSchemaJson() = "{}"
    override fun specExample(name: String): String? = null
    /**
     * An empty flow means provisioning this runtime emits no progress at all; tests that need
     * setup steps wrap the runtime and override this.
     */
    override fun provision(profile: String?): Flow<ProvisionProgress> = emptyFlow()
    /**
     * Gives the same launch for every profile, passing stepSeconds to the child process under
     * SELDARO_STANDIN_STEP_SECONDS.
     */
    override fun launchFor(profile: String) =
        TrainerLaunch("python3", trainerDir.path, profile, "", mapOf("SELDARO_STANDIN_STEP_SECONDS" to stepSeconds), null)
    override suspend fun runShort(args: List<String>, stdin: String?, timeoutMillis: Long): ShortRunResult {
        // Starts from this process's environment and adds the trainer directory as the Python
        // path, so -m seldaro_trainer resolves to the package there.
        val env = ChildEnv.builder(System.getenv(), DesktopOs.current()).python(trainerDir.path).build()
        // -X utf8 turns on Python's UTF-8 mode and -u unbuffers its streams; args follow the
        // module name, so listOf("version") runs seldaro_trainer version.
        val out = ShortRun.run(listOf("python3", "-X", "utf8", "-u", "-m", "seldaro_trainer") + args, env, timeoutMillis, stdin = stdin)
        return ShortRunResult(out.exitCode, out.stdout, out.stderrTail, out.timedOut, out.durationMillis)
    }
}

/**
 * A controller over [home]/training, as the app builds it, with the stand-in runtime and a host
 * that has 64 GiB free, so admission does not depend on the machine the tests run on.
 */
fun standInController(home: File, store: TrainingJobStore = InMemoryTrainingJobStore(), runtime: TrainerRuntime = StandInRuntime()) = DesktopTrainingController(
    DesktopTrainingConfig(File(home, "training"), File(home, "models"), home, jobsPollMillis = 100),
    store, runtime, DesktopLocalModelRegistry(File(home, "models")), InMemoryModelFeedbackStore(),
    gpuLease = null, sleepInhibitor = null,
    memory = object : HostMemoryProbe { override suspend fun read() = HostMemory(64L shl 30, 64L shl 30, "test") },
)

/** A chat dataset of [rows] rows and a CPU LoRA spec over it; checkpoints every second step. */
fun standInSpec(home: File, rows: Int): String {
    // Overwrites train.jsonl on each call, so a later call with fewer rows shrinks the dataset
    // behind every spec already written.
    val data = File(home, "train.jsonl")
    // Rows are joined by newlines with no trailing one; rows = 2 gives two lines, q1/a1 and q2/a2.
    data.writeText((1..rows).joinToString("\n") { """{"messages":[{"role":"user","content":"q$it"},{"role":"assistant","content":"a$it"}]}""" })
    // With batch size 2, accumulation 1 and one epoch, rows = 4 plans 2 steps and rows = 40 plans
    // 20, and save_every_steps 2 checkpoints on every even step. The dataset path is spliced in
    // verbatim, which is what lets tests swap it out with a plain string replace.
    return """{"spec_version":1,"name":"demo",
        "base_model":{"source":"hf","repo":"Qwen/Qwen3-0.6B","revision":"0123456789abcdef0123456789abcdef01234567"},
        "dataset":{"format":"chat","train":{"source":"path","path":"${data.path}"}},
        "method":{"objective":"sft","adapter":"lora"},
        "hyperparameters":{"per_device_batch_size":2,"gradient_accumulation_steps":1,"epochs":1},
        "checkpointing":{"save_every_steps":2},
        "runtime":{"backend":"hf-cpu","require_accelerator":false},
        "output":{"register":false}}"""
}
