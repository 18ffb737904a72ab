/*
 * Runs TrainingWizardViewModel, TrainingJobsViewModel and the training palette commands against a
 * controller from standInController, rooted in a temp home. The controller and home are created
 * per test method; after each test the controller shuts down and the home is deleted. Specs come
 * from standInSpec with four rows. Tests start jobs through the wizard or the controller and wait
 * on state flows with 60 s timeouts.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.training.controller.standInController
import com.seldaro.ai.training.lease.OwnerKind
import com.seldaro.ai.training.controller.standInSpec
import com.seldaro.ai.training.spec.SpecLenses
import com.seldaro.ai.training.spec.TrainingSpecDraft
import com.seldaro.ai.ui.screens.training.RetrainLaunch
import com.seldaro.ai.ui.screens.training.TrainingRequest
import com.seldaro.ai.ui.screens.training.TrainingRequests
import com.seldaro.ai.ui.screens.training.TrainingShell
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** The training wizard and job monitor over the controller with the trainer stand-in. */
class TrainingViewModelsTest {
    private val home = Files.createTempDirectory("seldaro-training-vm").toFile()
    // The app holds the owner role, so jobs it starts run.
    private val controller = standInController(home).also { runBlocking { it.claimOwnership(OwnerKind.SERVE, null) } }

    @AfterEach
    fun close() = runBlocking {
        // Shutdown comes first, so nothing is still writing into home when it is deleted.
        controller.shutdown(5_000)
        home.deleteRecursively()
        // Keeps the function's result as Unit, as JUnit expects, instead of the Boolean from
        // deleteRecursively.
        Unit
    }

    /**
     * Opens at REVIEW with a draft parsed from the spec text. A debounce of 0 means validation is
     * not delayed.
     */
    private fun wizard(spec: String) = TrainingWizardViewModel(
        controllerFor = { controller },
        initialHost = TrainingHost.Local,
        initialDraft = TrainingSpecDraft.parse(spec).draft,
        initialStep = WizardStep.REVIEW,
        validateDebounceMillis = 0,
    )

    @Test
    fun `the wizard has the host validate its plan, then starts it`() = runBlocking {
        val vm = wizard(standInSpec(home, rows = 4))
        vm.validatePlan(resolve = false)
        val checked = withTimeout(60_000) { vm.state.first { it.currentValidation != null } }
        assertTrue(checked.currentValidation!!.ok, checked.currentValidation.toString())
        // Warnings must be acknowledged before startBlockedReason clears.
        vm.acknowledgeWarnings()
        assertNull(vm.state.value.startBlockedReason)

        vm.start()
        // Waits for either outcome, so a failed start reports its error instead of timing out.
        val started = withTimeout(60_000) { vm.state.first { it.started != null || it.error != null } }
        assertNotNull(started.started, started.error.toString())
        // The id handed back to the wizard must be a job the controller knows.
        assertEquals(started.started!!.jobId, controller.get(started.started!!.jobId).summary.id)
        vm.close()
    }

    @Test
    fun `the wizard blocks the start while the host refuses the dataset`() = runBlocking {
        // Points the train path at a file that does not exist, so validation reports an issue
        // under /dataset/train.
        val spec = standInSpec(home, rows = 4).replace(File(home, "train.jsonl").path, "${home.path}/none.jsonl")
        val vm = wizard(spec)
        vm.validatePlan(resolve = false)
        val checked = withTimeout(60_000) { vm.state.first { it.currentValidation != null } }
        assertTrue(checked.issues.any { it.path.startsWith("/dataset/train") }, checked.issues.toString())
        // With that issue outstanding, start leaves started null at once.
        vm.start()
        assertNull(vm.state.value.started)
        vm.close()
    }

    @Test
    fun `the job monitor lists the host's job, follows it to its end and deletes its run`() = runBlocking {
        val jobId = controller.start(standInSpec(home, rows = 4), null, "test").jobId
        val vm = TrainingJobsViewModel({ controller }, TrainingHost.Local, remotePollMillis = 100)
        withTimeout(60_000) { vm.state.first { s -> s.jobs.any { it.id == jobId } } }

        vm.openJob(jobId)
        val settled = withTimeout(60_000) {
            // The follow ends on the settled snapshot; the list row catches up through the host's job flow.
            vm.state.first { it.snapshot?.isSettled == true && !it.following && it.selectedSummary?.settled == true }
        }
        assertEquals(JobState.SUCCEEDED, settled.selectedSummary?.state)

        vm.delete()
        val deleted = withTimeout(60_000) { vm.state.first { it.notice != null || it.actionError != null } }
        // An actionError becomes the failure message, so a refused delete shows why.
        assertEquals("Run files deleted; registered models were kept.", deleted.notice, deleted.actionError.toString())
        vm.close()
    }

    @Test
    fun `train again opens the wizard at the dataset step on the finished run's spec and data`() = runBlocking {
        val jobId = controller.start(standInSpec(home, rows = 4), null, "test").jobId
        // Waits until the job settles, so get returns its final detail.
        withTimeout(60_000) { controller.observe(jobId).first { it.isSettled } }
        val detail = controller.get(jobId)

        // RetrainLaunch.of builds the host, draft, starting step and retrain info from the
        // finished job's detail.
        val launch = assertNotNull(RetrainLaunch.of(TrainingHost.Local, detail, "demo__merged"))
        assertEquals(WizardStep.DATASET, launch.step)
        val vm = TrainingWizardViewModel({ controller }, launch.host, launch.draft, launch.step, launch.retrain)
        val state = vm.state.value
        assertEquals(WizardStep.DATASET, state.step)
        assertEquals(jobId, state.retrain?.parentJobId)
        // The stored train path prints with its JSON quotes, which trim removes before the
        // comparison.
        assertEquals(File(home, "train.jsonl").path, state.retrain?.originalTrain?.get("path")?.toString()?.trim('"'))
        // The draft also carries the parent job id under SpecLenses.PARENT_JOB.
        assertEquals(jobId, state.draft[SpecLenses.PARENT_JOB])
        vm.close()
    }

    @Test
    fun `the palette's show and cancel commands target the running job before a queued one`() {
        fun job(id: String, state: JobState) =
            TrainingJobSummary(id = id, kind = JobKind.TRAIN, name = id, state = state, host = "local", createdAt = 0)
        var opened = 0
        val jobs = listOf(job("q", JobState.QUEUED), job("r", JobState.RUNNING))
        // Palette enabled, jobs supplied through a lambda, and a trailing callback that counts its
        // calls. Commands are keyed by id.
        val commands = TrainingShell.paletteCommands(true, { jobs }) { opened++ }.associateBy { it.id }

        // The list has queued q before running r, yet cancel targets r. Each perform leaves one
        // request, which consume takes.
        commands.getValue("action.training_cancel").perform()
        assertEquals(TrainingRequest.CancelJob("r"), TrainingRequests.consume())
        commands.getValue("action.training_show").perform()
        assertEquals(TrainingRequest.OpenJob("r"), TrainingRequests.consume())
        // Each of the two commands called the callback once.
        assertEquals(2, opened)
        // A disabled palette yields no commands at all.
        assertTrue(TrainingShell.paletteCommands(false, { jobs }) { opened++ }.isEmpty())
    }
}
