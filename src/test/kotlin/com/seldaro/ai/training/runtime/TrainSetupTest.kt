/*
 * Exercises runtime provisioning against a local HTTP server that serves files from stubs/dist by
 * the last segment of each request path. Pins come from the bundle with every asset URL pointed at
 * that server, so the fetcher checks downloads against the bundle's own hashes; a test can edit
 * the pins first to force a hash mismatch or a wrong tag. graph builds the provisioners and the
 * capability service over one pins provider, one command runner and one environment, and setUp
 * runs a full setup job through the app's controller for the tests that need a provisioned
 * runtime. The failure and lock tests call the provisioners directly, with no controller.
 */
package com.seldaro.ai.training.runtime

import com.seldaro.ai.engine.registry.DesktopLocalModelRegistry
import com.seldaro.ai.platform.AppDirsEnvironment
import com.seldaro.ai.platform.LockAttempt
import com.seldaro.ai.runtime.SchemePolicy
import com.seldaro.ai.runtime.VerifiedArtifactFetcher
import com.seldaro.ai.training.ConvertModelRequest
import com.seldaro.ai.training.ImportMode
import com.seldaro.ai.training.InMemoryModelFeedbackStore
import com.seldaro.ai.training.InMemoryTrainingJobStore
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.ModelImportRequest
import com.seldaro.ai.training.ProvisionProgress
import com.seldaro.ai.training.RuntimeStatus
import com.seldaro.ai.training.controller.DesktopTrainingConfig
import com.seldaro.ai.training.controller.DesktopTrainingController
import com.seldaro.ai.training.lease.OwnerKind
import com.seldaro.ai.training.probe.CapabilityService
import com.seldaro.ai.training.probe.CommandRunner
import com.seldaro.ai.training.probe.HostProbe
import com.seldaro.ai.training.probe.VenvProbe
import com.seldaro.ai.training.process.ShortRunOutput
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * `train setup` against the stand-ins of stubs/ (uv, llama.cpp release b6000, the trainer), served
 * to the fetcher from this machine under the bundle's own pins.
 */
class TrainSetupTest {
    /**
     * Fresh for each test instance, and deleted after each test once the server is stopped.
     */
    private val home = Files.createTempDirectory("seldaro-runtime").toFile()
    /**
     * Port 0 takes any free loopback port; servedPins reads the actual one from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val file = File("stubs/dist", ex.requestURI.path.substringAfterLast('/'))
            // Unknown names get a 404, with -1 meaning no response body.
            if (!file.isFile) ex.sendResponseHeaders(404, -1)
            else {
                // The length is sent before the bytes, so the body must be exactly file.length()
                // long.
                ex.sendResponseHeaders(200, file.length())
                ex.responseBody.use { it.write(file.readBytes()) }
            }
            // Closed on both branches, so every exchange ends.
            ex.close()
        }
        start()
    }
    /**
     * Adds the trainer override, pointing at the local trainer directory, to the inherited
     * environment; the provisioners and the capability service all get this map.
     */
    private val env = System.getenv() + mapOf(
        TrainerBundle.DEV_OVERRIDE_ENV to File("stubs/trainer").absolutePath,
    )

    // The llama.cpp stand-ins run on the built class path, which the child environment doesn't carry.
    private val commands = object : CommandRunner {
        // Delegates to the default runner, adding the class path only to this call's environment.
        override suspend fun run(argv: List<String>, env: Map<String, String>, timeoutMillis: Long, workingDir: File?, stdin: String?): ShortRunOutput =
            CommandRunner.Default.run(argv, env + ("SELDARO_CLASSPATH" to System.getProperty("java.class.path")), timeoutMillis, workingDir, stdin)
    }
    /**
     * Fixes the training root under home instead of reading it from the real environment.
     */
    private val dirs = TrainingDirs(AppDirsEnvironment.Fixed(mapOf(TrainingDirs.TRAINING_DIR_ENV to File(home, "training").path)))

    /** The bundle's pins, each asset served from this machine. */
    private fun servedPins(edit: (RuntimePins) -> RuntimePins = { it }): RuntimePins {
        val pins = edit(RuntimePins.fromBundle()!!)
        // Keeps only the asset's file name and serves it from the local server's port.
        fun served(a: PinnedAsset) = a.copy(url = "http://127.0.0.1:${server.address.port}/" + a.url.substringAfterLast('/'))
        return pins.copy(
            uv = pins.uv.copy(assets = pins.uv.assets.mapValues { served(it.value) }),
            llamaCpp = pins.llamaCpp.copy(
                // The source archive's URL names only the tag; stubs/dist names it llama.cpp-<tag>.tar.gz.
                source = served(pins.llamaCpp.source).let { it.copy(url = it.url.replaceAfterLast('/', "llama.cpp-${pins.llamaCpp.tag}.tar.gz")) },
                variants = pins.llamaCpp.variants.mapValues { it.value.copy(asset = served(it.value.asset)) },
            ),
        )
    }

    private fun graph(pins: RuntimePins): Pair<RuntimeProvisioner, LlamaCppProvisioner> {
        // Plain HTTP is allowed only on loopback, and maxRetries = 0 makes a bad download fail on
        // its first try.
        val fetcher = VerifiedArtifactFetcher(SchemePolicy.HTTPS_OR_LOOPBACK_HTTP_FOR_TESTS, maxRetries = 0)
        // The lambdas read dirs and pins on each call rather than once.
        val llama = LlamaCppProvisioner({ dirs.layout() }, { pins }, fetcher = fetcher, commands = commands, parentEnv = env)
        val bundle = TrainerBundle()
        val capabilities = CapabilityService({ dirs.root() }, { pins }, bundle, HostProbe(), llama, null, null, VenvProbe(commands), env)
        // The llama provisioner is returned too, because tests call its ensure and paths directly.
        return RuntimeProvisioner(
            dirs, capabilities, bundle, llama, pinsProvider = { pins }, venvProbe = VenvProbe(commands),
            fetcher = fetcher, commands = commands, parentEnv = env,
        ) to llama
    }

    @AfterEach
    fun close() {
        server.stop(0)
        home.deleteRecursively()
    }

    /** The controller of the app over [home], provisioned by `train setup`. */
    private suspend fun setUp(): Triple<DesktopTrainingController, RuntimeProvisioner, LlamaCppProvisioner> {
        val (runtime, llama) = graph(servedPins())
        // The llama provisioner serves as both toolchain and source build, so conversion uses what
        // setup installed.
        val controller = DesktopTrainingController(
            DesktopTrainingConfig(dirs.root(), File(home, "models"), home, jobsPollMillis = 100),
            InMemoryTrainingJobStore(), runtime, DesktopLocalModelRegistry(File(home, "models")), InMemoryModelFeedbackStore(),
            llamaToolchain = llama, llamaSourceBuild = llama, gpuLease = null, sleepInhibitor = null,
        )
        controller.claimOwnership(OwnerKind.SERVE, null)
        val job = controller.setupRuntime("hf-cpu").jobId
        // Setup gets 120 s, twice the cap used for other jobs.
        val settled = withTimeout(120_000) { controller.observe(job).first { it.isSettled } }
        assertEquals(JobState.SUCCEEDED, settled.summary.state)
        // The caller owns the returned controller and must shut it down.
        return Triple(controller, runtime, llama)
    }

    @Test
    fun `train setup provisions uv, CPython, the venv, the trainer and llama-cpp`(): Unit = runBlocking {
        val (controller, runtime, llama) = setUp()
        try {
            assertIs<RuntimeStatus.Ready>(runtime.status.value)
            val launch = assertNotNull(runtime.launchFor("hf-cpu"))
            assertTrue(File(launch.python).canExecute())
            // The llama-server served from stubs/dist is build b6000.
            assertEquals("b6000", assertNotNull(llama.paths()).tag)
            // The convert lock is installed and the llama.cpp source holds the converter.
            assertNotNull(llama.paths()?.convertPython)
            // A short trainer command run through the provisioned runtime must exit 0.
            assertEquals(0, runtime.runShort(listOf("version"), null, 30_000).exitCode)
            // train doctor --refresh probes the provisioned venv again.
            assertEquals(true, controller.capabilities(refresh = true).backend("hf-cpu")?.verified)
        } finally {
            controller.shutdown(5_000)
        }
    }

    @Test
    fun `a Hugging Face folder converts to a registered GGUF with the converter that setup installed`(): Unit = runBlocking {
        val (controller, _, _) = setUp()
        try {
            val hf = File(home, "tiny-hf").apply { mkdirs() }
            File(hf, "config.json").writeText("""{"model_type":"qwen2","hidden_size":32,"num_hidden_layers":1,"max_position_embeddings":512}""")
            // One F32 tensor of shape [2, 32]: 64 values, 256 bytes.
            val header = """{"model.layers.0.mlp.up_proj.weight":{"dtype":"F32","shape":[2,32],"data_offsets":[0,256]}}""".toByteArray()
            // Fills the 256 bytes with 64 floats from 0/64 to 63/64.
            val weights = java.nio.ByteBuffer.allocate(256).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply { repeat(64) { putFloat(it / 64f) } }.array()
            File(hf, "model.safetensors").writeBytes(
                java.nio.ByteBuffer.allocate(8).order(java.nio.ByteOrder.LITTLE_ENDIAN).putLong(header.size.toLong()).array() + header + weights,
            )
            val import = controller.importModel(ModelImportRequest(hf.path, ImportMode.REFERENCE, acceptLicense = true)).jobId
            val source = withTimeout(60_000) { controller.observe(import).first { it.isSettled } }.summary.outputModelIds.single()
            // Asks for a q8_0 GGUF output.
            val convert = controller.convertModel(ConvertModelRequest(source, listOf("gguf_q8_0"))).jobId
            val done = withTimeout(60_000) { controller.observe(convert).first { it.isSettled } }.summary
            assertEquals(JobState.SUCCEEDED, done.state, done.failure.toString())
            val model = assertNotNull(DesktopLocalModelRegistry(File(home, "models")).get(done.outputModelIds.single()))
            // The registered GGUF keeps the qwen2 architecture from config.json.
            assertEquals("qwen2", model.arch)
        } finally {
            controller.shutdown(5_000)
        }
    }

    @Test
    fun `a download whose SHA-256 differs from the pin is refused and nothing is installed`(): Unit = runBlocking {
        // Reversing each pinned hash makes it differ from the hash of the served file.
        val (runtime, _) = graph(servedPins { p ->
            p.copy(uv = p.uv.copy(assets = p.uv.assets.mapValues { (_, a) -> a.copy(sha256 = a.sha256.reversed()) }))
        })
        val last = runtime.provision("hf-cpu").toList().last()
        assertEquals("integrity_mismatch", assertIs<ProvisionProgress.Failed>(last).code)
        // After the refused download the runtime state file records no uv.
        assertNull(RuntimeStateStore(dirs.layout().runtimeJson).read().uv)
        assertIs<RuntimeStatus.Failed>(runtime.status.value)
    }

    @Test
    fun `setup waits for the provision lock another holder has`(): Unit = runBlocking {
        val (runtime, _) = graph(servedPins())
        // The runtime folder must exist before its lock file can be taken.
        val layout = dirs.layout().also { it.runtimeDir.mkdirs() }
        // Holds the provision lock the way another holder would, with its own payload.
        val held = assertIs<LockAttempt.Acquired>(LlamaCppProvisioner.provisionLock(layout).tryAcquire("""{"pid":1}"""))
        val events = mutableListOf<ProvisionProgress>()
        // Collects provisioning in the background so the test can watch events while provisioning
        // waits.
        val run = async { runtime.provision("hf-cpu").collect { events += it } }
        // Polls every 50 ms until provisioning reports that it is waiting for the lock.
        withTimeout(30_000) { while (events.none { it is ProvisionProgress.Step && it.message.orEmpty().startsWith("waiting for another provisioning") }) kotlinx.coroutines.delay(50) }
        // Nothing happens while the lock is held.
        kotlinx.coroutines.delay(500)
        // No uv step has started while the lock is held.
        assertTrue(events.none { it is ProvisionProgress.Step && it.name == ProvisionStep.UV.wire })
        // Releasing the lock lets provisioning continue on to Done.
        held.handle.release()
        withTimeout(120_000) { run.await() }
        assertIs<ProvisionProgress.Done>(events.last())
    }

    @Test
    fun `a llama-server whose version is not the pinned tag fails verification`(): Unit = runBlocking {
        // Pins b6001 while the served server reports build 6000.
        val (_, llama) = graph(servedPins { it.copy(llamaCpp = it.llamaCpp.copy(tag = "b6001")) })
        val last = llama.ensure().toList().last()
        val failed = assertIs<ProvisionProgress.Failed>(last)
        assertEquals("llama_runtime_missing", failed.code)
        assertTrue("reports build 6000, but the pin is b6001" in failed.message, failed.message)
        // A failed verification leaves no paths.
        assertNull(llama.paths())
    }
}
