/*
 * Drives the training controller end to end against the python trainer runtime and in-memory
 * stores: validation and planning, datasets, foreground runs, cancel and resume, deletion, the
 * single-owner lease across two controllers, model import with feedback and comparison,
 * registration retry and export retry. Each test gets a fresh temp home and controller, and most
 * claim the SERVE owner role first, because a controller that is only an observer is refused when
 * it starts jobs. Background jobs are followed through observe until a snapshot reports isSettled,
 * under a 60-second cap so a hung trainer fails the test instead of blocking it.
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.engine.registry.DesktopLocalModelRegistry
import com.seldaro.ai.engine.tinyGguf
import com.seldaro.ai.training.CompareRequest
import com.seldaro.ai.training.ComposeDatasetRequest
import com.seldaro.ai.training.ImportMode
import com.seldaro.ai.training.InMemoryTrainingJobStore
import com.seldaro.ai.training.ProvisionProgress
import com.seldaro.ai.training.TrainerRuntime
import com.seldaro.ai.training.TrainingJobRecord
import com.seldaro.ai.training.TrainingJobStore
import com.seldaro.ai.training.ConvertModelRequest
import com.seldaro.ai.training.ModelImportRequest
import com.seldaro.ai.training.InspectDatasetRequest
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.PromptMessage
import com.seldaro.ai.training.StopMode
import com.seldaro.ai.training.TrainerEvent
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.lease.OwnerKind
import java.io.File
import java.nio.file.Files
import java.sql.SQLException
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The controller's other jobs: validation, datasets, foreground runs, resume, delete, the owner lease, feedback. */
class TrainingControllerJobsTest {
    /**
     * JUnit creates one instance per test method by default, so each test gets its own home.
     */
    private val home = Files.createTempDirectory("seldaro-training").toFile()
    private val controller = standInController(home)

    @AfterEach
    fun close() = runBlocking {
        // Shut down before deleting, so no job loop or child process is still writing under home
        // while it is removed.
        controller.shutdown(5_000)
        home.deleteRecursively()
        // runBlocking returns its last expression; Unit keeps this lifecycle method returning Unit
        // rather than the Boolean of deleteRecursively, since JUnit requires a void method.
        Unit
    }

    /**
     * Suspends until observe emits a settled snapshot and returns its state, failing with a
     * timeout after 60 s.
     */
    private suspend fun settledState(jobId: String) = withTimeout(60_000) {
        controller.observe(jobId).first { it.isSettled }.summary.state
    }

    @Test
    fun `validate asks the trainer and reports a missing dataset`() = runBlocking {
        assertTrue(controller.validate(standInSpec(home, rows = 4)).ok)
        // Points the spec at a file that is never written and expects at least one issue under the
        // /dataset/train path.
        val missing = controller.validate(standInSpec(home, rows = 4).replace(File(home, "train.jsonl").path, "${home.path}/none.jsonl"))
        assertFalse(missing.ok)
        assertTrue(missing.issues.any { it.path.startsWith("/dataset/train") }, missing.issues.toString())
    }

    @Test
    fun `the trainer runs the host checks on the spec's dataset id, and its plan estimates the run`() = runBlocking {
        val spec = standInSpec(home, rows = 4)
        // Swaps the path source for a dataset id that was never added, so dataset_not_found must
        // be the only issue.
        val unknown = controller.validate(spec.replace(""""source":"path","path":"${File(home, "train.jsonl").path}"""", """"source":"dataset","id":"ds_none""""))
        assertEquals(listOf("dataset_not_found"), unknown.issues.map { it.code })
        // With plan = true the result carries an estimate; 4 rows at batch size 2 give the 2 steps
        // its basis must start with.
        assertTrue(controller.validate(spec, plan = true).estimate!!.basis.startsWith("2 steps over 4 rows"))
    }

    @Test
    fun `datasets are added, listed, inspected by the trainer and composed`() = runBlocking {
        // Called only to write the 4-row train.jsonl; the returned spec is discarded.
        standInSpec(home, rows = 4)
        val added = controller.addDatasetFromPath(File(home, "train.jsonl").path, "chat")
        assertEquals(4, added.rows)
        File(home, "more.jsonl").writeText("""{"messages":[{"role":"user","content":"x"},{"role":"assistant","content":"y"}]}""")
        val more = controller.addDatasetFromPath(File(home, "more.jsonl").path, "chat")
        // Each add yields a distinct id, and the list holds exactly those two.
        assertEquals(setOf(added.id, more.id), controller.datasets().map { it.id }.toSet())

        val report = controller.inspectDataset(
            InspectDatasetRequest(buildJsonObject { put("source", "dataset"); put("id", added.id) }, "chat"),
        )
        assertTrue(report.ok)
        assertEquals(4, report.rows)

        // Concatenation keeps every row: 4 + 1 = 5.
        val composed = controller.composeDataset(ComposeDatasetRequest(concat = listOf(added.id, more.id), name = "both"))
        assertEquals(5, composed.rows)
    }

    @Test
    fun `a foreground run takes the owner role for its job and follows it to the end`() = runBlocking {
        val events = withTimeout(60_000) {
            // toList returns only once the event flow completes, which the 60-second timeout
            // bounds.
            controller.execute(ForegroundAction.Start(standInSpec(home, rows = 4))).toList()
        }
        val end = events.filterIsInstance<TrainerEvent.End>().last()
        assertEquals(JobState.SUCCEEDED, end.state)
        assertTrue(events.any { it is TrainerEvent.Step })
    }

    @Test
    fun `a job-store failure in a setup step fails the provision job`() = runBlocking {
        val memory = InMemoryTrainingJobStore()
        // Delegates everything to the in-memory store but throws from inside the mutation once the
        // next record's phase is fetch, so the write for that setup step fails with a
        // locked-database error.
        val store = object : TrainingJobStore by memory {
            override suspend fun update(id: String, mutate: (TrainingJobRecord) -> TrainingJobRecord) =
                memory.update(id) { mutate(it).also { next -> if (next.phase == "fetch") throw SQLException("database is locked") } }
        }
        val runtime = object : TrainerRuntime by StandInRuntime() {
            // One fetch step then Done, which gives the setup job the phase that the store
            // rejects.
            override fun provision(profile: String?) = flowOf(ProvisionProgress.Step("fetch", 1, 1), ProvisionProgress.Done())
        }
        // A separate home gives this controller its own training folder, so its owner claim does
        // not meet the class controller's lease.
        val setup = standInController(File(home, "setup"), store, runtime)
        try {
            setup.claimOwnership(OwnerKind.SERVE, null)
            val job = setup.setupRuntime("hf-cpu").jobId
            val settled = withTimeout(60_000) { setup.observe(job).first { it.isSettled } }
            assertEquals(JobState.FAILED, settled.summary.state)
        } finally {
            // The @AfterEach shuts down only the class controller, so this one is shut down here.
            setup.shutdown(5_000)
        }
    }

    @Test
    fun `a cancelled job resumes from its checkpoint, then its run is deleted`() = runBlocking {
        controller.claimOwnership(OwnerKind.SERVE, null)
        // 40 rows plan 20 steps, leaving time to cancel while the run is still going.
        val job = controller.start(standInSpec(home, rows = 40), null, "test").jobId
        withTimeout(60_000) { controller.observe(job).first { it.summary.stepsDone >= 1 } }
        // CHECKPOINT mode stops the run at a checkpoint, which leaves one to resume from.
        controller.cancel(job, StopMode.CHECKPOINT, "test")
        assertEquals(JobState.CANCELLED, settledState(job))
        // Steps done at the cancel; the resumed attempt must continue from right after this.
        val stoppedAt = controller.get(job).summary.stepsDone

        controller.resume(job)
        // Attempt 2 is the resumed run; checking the attempt keeps the settled snapshot of attempt
        // 1 from matching.
        val snapshot = withTimeout(60_000) { controller.observe(job).first { it.isSettled && it.summary.attempt == 2 } }
        assertEquals(JobState.SUCCEEDED, snapshot.summary.state)
        // The smallest train step returned from stoppedAt on must be stoppedAt + 1: a stop after
        // step 4 needs a first point at step 5, and 5 - 4 + 1 = 2. A resume that restarted from
        // step 1 would not pass.
        assertEquals(2, controller.metrics(job, stoppedAt, 100).points.filter { it.kind == "train" }.minOf { it.step } - stoppedAt + 1)
        assertTrue(controller.logs(job).isNotEmpty())

        // Deleting purges the run directory down to its event log; the job stays listed.
        val runDir = File(home, "training/runs/$job")
        // Checked before the delete, so its later absence shows that the delete removed it.
        assertTrue(File(runDir, "checkpoints").isDirectory)
        assertTrue(controller.delete(job))
        assertFalse(File(runDir, "checkpoints").exists())
        assertTrue(File(runDir, "events.jsonl").isFile)
    }

    @Test
    fun `a second process on the same training folder observes and cannot start jobs`() = runBlocking {
        // The first claim on an unowned training folder makes this controller the owner.
        assertIs<OwnershipResult.Owner>(controller.claimOwnership(OwnerKind.SERVE, null))
        // Same home, so the same training folder and lease that a second app process would see.
        val other = standInController(home)
        try {
            assertIs<OwnershipResult.Observer>(other.claimOwnership(OwnerKind.GUI, null))
            // assertThrows takes a plain lambda, so the suspend call is wrapped in its own
            // runBlocking.
            val refused = assertThrows<TrainingException> { runBlocking { other.start(standInSpec(home, rows = 2)) } }
            assertEquals("training_owner_elsewhere", refused.code)
        } finally {
            other.shutdown(1_000)
        }
    }

    @Test
    fun `an imported model is registered and can be rated, and its comparison needs an inference runtime`() = runBlocking {
        controller.claimOwnership(OwnerKind.SERVE, null)
        val gguf = File(home, "tiny.gguf").apply { writeBytes(tinyGguf()) }
        // Without acceptLicense the import throws at once with license_not_accepted instead of
        // running as a job.
        val refused = assertThrows<TrainingException> { runBlocking { controller.importModel(ModelImportRequest(gguf.path)) } }
        assertEquals("license_not_accepted", refused.code)

        val import = controller.importModel(ModelImportRequest(gguf.path, acceptLicense = true)).jobId
        assertEquals(JobState.SUCCEEDED, settledState(import))
        // An import yields exactly one registered model id.
        val modelId = controller.get(import).summary.outputModelIds.single()

        val sample = ModelTestSample(modelId = modelId, prompt = listOf(PromptMessage("user", "hi")), output = "hello")
        controller.recordFeedback(sample)
        assertEquals(listOf("hello"), controller.feedback(modelId).map { it.output })
        // Feedback for an id the registry does not hold is rejected with model_not_found.
        val unknown = assertThrows<TrainingException> { runBlocking { controller.recordFeedback(sample.copy(modelId = "nope")) } }
        assertEquals("model_not_found", unknown.code)

        // A second GGUF with another architecture, used as the comparison target.
        val other = File(home, "other.gguf").apply { writeBytes(tinyGguf(arch = "qwen2")) }
        val otherImport = controller.importModel(ModelImportRequest(other.path, acceptLicense = true)).jobId
        assertEquals(JobState.SUCCEEDED, settledState(otherImport))
        val otherId = controller.get(otherImport).summary.outputModelIds.single()
        val compare = controller.compare(CompareRequest(model = modelId, compareTo = otherId, prompts = listOf(listOf(PromptMessage("user", "hi"))))).jobId
        // The compare request is accepted as a job, and the job then fails with
        // inference_runtime_missing as its failure code.
        assertEquals(JobState.FAILED, settledState(compare))
        assertEquals("inference_runtime_missing", controller.get(compare).summary.failure?.code)
    }

    @Test
    fun `a registration that failed is retried once the registry can write again`() = runBlocking {
        controller.claimOwnership(OwnerKind.SERVE, null)
        // A plain file sits where the registry keeps its .refs folder, so registration fails; the
        // parent folders are made first so the write itself succeeds.
        val refs = File(home, "models/.refs").apply { parentFile.mkdirs(); writeText("a file where the registry keeps its folder") }
        // Turns output.register on, so the run ends by registering its adapter.
        val job = controller.start(standInSpec(home, rows = 2).replace(""""register":false""", """"register":true"""), null, "test").jobId
        assertEquals(JobState.FAILED, settledState(job))
        assertEquals("register_failed", controller.get(job).summary.failure?.code)

        refs.delete()
        // The retry reports FINALIZING, then settles to SUCCEEDED now that .refs is gone.
        assertEquals(JobState.FINALIZING, controller.retryRegistration(job))
        assertEquals(JobState.SUCCEEDED, settledState(job))
        val adapter = controller.get(job).summary.outputModelIds.single()
        // A fresh registry over the same models folder must map the adapter id to the run's
        // adapter folder.
        assertEquals(File(home, "training/runs/$job/adapter").path, DesktopLocalModelRegistry(File(home, "models")).get(adapter)?.path)
    }

    @Test
    fun `a convert hands the HF folder to the trainer's export, and a failed export is retried as a new attempt`() = runBlocking {
        controller.claimOwnership(OwnerKind.SERVE, null)
        val hf = File(home, "hf-model").apply { mkdirs() }
        File(hf, "config.json").writeText("""{"model_type":"qwen2","architectures":["Qwen2ForCausalLM"]}""")
        // Header for one F32 tensor of shape [2], so 2 × 4 = 8 bytes at data offsets 0 to 8.
        val header = """{"w":{"dtype":"F32","shape":[2],"data_offsets":[0,8]}}""".toByteArray()
        // Safetensors layout: the header length as an 8-byte little-endian integer, the JSON
        // header, then the 8 data bytes.
        File(hf, "model.safetensors").writeBytes(
            java.nio.ByteBuffer.allocate(8).order(java.nio.ByteOrder.LITTLE_ENDIAN).putLong(header.size.toLong()).array() + header + ByteArray(8),
        )
        val import = controller.importModel(ModelImportRequest(hf.path, ImportMode.REFERENCE, acceptLicense = true)).jobId
        // The import's failure text is printed if the import does not succeed.
        assertEquals(JobState.SUCCEEDED, settledState(import), controller.get(import).summary.failure.toString())
        val modelId = controller.get(import).summary.outputModelIds.single()

        val convert = controller.convertModel(ConvertModelRequest(modelId)).jobId
        assertEquals(JobState.FAILED, settledState(convert))
        // The export request written into the convert job's run folder must name an hf_dir source
        // and the folder's name.
        val export = File(home, "training/runs/$convert/export.json").readText()
        assertTrue(""""kind":"hf_dir"""" in export && hf.name in export, export)
        // This runtime has no llama.cpp converter provisioned, so the trainer's export fails as export_failed.
        assertEquals("export_failed", controller.get(convert).summary.failure?.code)

        val retried = controller.retryExport(convert)
        // The retry reuses the same job id and queues it again.
        assertEquals(JobState.QUEUED, retried.state)
        val again = withTimeout(60_000) { controller.observe(convert).first { it.isSettled && it.summary.attempt == 2 } }
        assertEquals("export_failed", again.summary.failure?.code)
        // The second attempt writes its own runner event log under attempts/2.
        assertTrue(File(home, "training/runs/$convert/attempts/2/runner-events.jsonl").isFile)
    }
}
