/*
 * Runs TRAIN jobs through the controller with the python trainer runtime and checks what they
 * leave behind: state, step counts, metrics, event pages and stored records. All tests share one
 * in-memory store, kept as a field so tests can insert interrupted records or read the stored
 * checkpoint path directly. A spec of n rows plans n / 2 steps, so 6 rows finish in 3 steps and 40
 * rows give 20, long enough to act on a running job. The last test builds its own controller over
 * a runtime that is absent and cannot launch, then counts the provision jobs that result.
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.training.InMemoryTrainingJobStore
import com.seldaro.ai.training.JobFilter
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.ParkedReason
import com.seldaro.ai.training.RuntimeStatus
import com.seldaro.ai.training.TrainerLaunch
import com.seldaro.ai.training.TrainerRuntime
import com.seldaro.ai.training.TrainingJobRecord
import com.seldaro.ai.training.StopMode
import com.seldaro.ai.training.lease.OwnerKind
import com.seldaro.ai.training.runtime.TrainingLayout
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** Training jobs run through the controller, its engine and the trainer stand-in in stubs/trainer. */
class TrainingJobTest {
    private val home = Files.createTempDirectory("seldaro-training").toFile()
    private val trainingRoot = File(home, "training")

    /**
     * Passed to the controller and also read directly, so assertions see the records the
     * controller wrote.
     */
    private val store = InMemoryTrainingJobStore()
    private val controller = standInController(home, store)

    private fun spec(rows: Int) = standInSpec(home, rows)

    /**
     * Returns the first settled snapshot from observe, or fails after 60 s.
     */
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
        // 6 rows at batch size 2 give 3 steps, with one train metric point each: 1, 2, 3.
        assertEquals(3, snapshot.summary.stepsDone)
        // Read with -1 as the lower bound, below the first step.
        val series = controller.metrics(started.jobId, -1, 100)
        assertEquals(listOf(1L, 2L, 3L), series.points.filter { it.kind == "train" }.map { it.step })
        // Each type is a JSON string, so toString keeps its quotes and trim strips them.
        val types = controller.eventsPage(started.jobId, 0, 0, 200).events.map { it["type"].toString().trim('"') }
        assertTrue(types.containsAll(listOf("hello", "step", "checkpoint", "done")), types.toString())
        // This job must be the only one the store lists.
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
        // The stop must land well before the 20 steps that 40 rows plan.
        assertTrue(snapshot.summary.stepsDone < 20, "stopped at step ${snapshot.summary.stepsDone}")
        val events = controller.eventsPage(started.jobId, 0, 0, 500).events.map { it["type"].toString().trim('"') }
        // stop_ack must come at or after the last checkpoint, since x > n - 1 equals x >= n for
        // ints. With no checkpoint, lastIndexOf gives -1 and the first clause always holds, so the
        // membership check still requires a stop_ack.
        assertTrue(events.indexOf("stop_ack") > events.lastIndexOf("checkpoint") - 1 && "stop_ack" in events, events.toString())
        // The cancelled job's record keeps a checkpoint path.
        assertTrue(store.get(started.jobId)!!.checkpointPath != null)
    }

    @Test
    fun `a user stop request on an interrupted job cancels it`() = runBlocking {
        // Writes a user stop request into the run's control folder before the controller owns the
        // folder, so the request is already waiting when the job is picked up.
        val run = TrainingLayout(trainingRoot).run("20260101-abcdef")
        run.controlDir.mkdirs()
        run.stopFile.writeText("""{"mode":"checkpoint","reason":"user","requested_by":"test"}""")
        val now = System.currentTimeMillis()
        // An INTERRUPTED train job parked for lack of a checkpoint, inserted straight into the
        // store.
        store.insert(TrainingJobRecord(
            id = "20260101-abcdef", kind = JobKind.TRAIN, state = JobState.INTERRUPTED, host = "test",
            runDir = run.dir.path, parkedReason = ParkedReason.NO_CHECKPOINT, createdAt = now, updatedAt = now,
        ))
        // Ownership is claimed last; the controller must then act on the waiting stop request and
        // cancel the interrupted job.
        controller.claimOwnership(OwnerKind.SERVE, null)

        withTimeout(30_000) { controller.observe("20260101-abcdef").first { it.summary.state == JobState.CANCELLED } }
        Unit
    }

    @Test
    fun `a jump in the runner event numbers is reported as an event gap`() = runBlocking {
        controller.claimOwnership(OwnerKind.SERVE, null)
        val started = controller.start(spec(rows = 40), null, "test")
        withTimeout(60_000) { controller.observe(started.jobId).first { it.summary.stepsDone >= 1 } }

        // Appends a heartbeat numbered 1000 to attempt 1's runner event log, far past the numbers
        // a run that has done only a few steps has reached.
        TrainingLayout(trainingRoot).run(started.jobId).runnerEvents(1)
            .appendText("""{"v":1,"rseq":1000,"ts":"2026-01-01T00:00:00Z","type":"heartbeat","phase":"training"}""" + "\n")

        val gap = withTimeout(30_000) {
            var found: String? = null
            // Polls the event page until an event_gap entry shows up, with the 30-second timeout
            // bounding the loop.
            while (found == null) {
                found = controller.eventsPage(started.jobId, 0, 1_000, 500).events
                    .firstOrNull { "event_gap" in it.toString() }?.toString()
            }
            found
        }
        // The gap message must name the number the sequence jumped to.
        assertTrue("rseq jumped to 1000" in gap, gap)
        // Stops the 40-row run at once instead of leaving it running into teardown.
        controller.cancel(started.jobId, StopMode.NOW, "test")
        Unit
    }
    @Test
    fun `a job waiting for its runtime starts one provision job, not a new one each tick after it fails`() = runBlocking {
        // No runtime yet, and provisioning fails at once (a download that can't happen).
        val absent = object : TrainerRuntime by StandInRuntime() {
            // An Absent status and a null launch leave the train job unable to run, so the
            // controller has to provision first.
            override val status = MutableStateFlow<RuntimeStatus>(RuntimeStatus.Absent)
            override fun launchFor(profile: String): TrainerLaunch? = null
        }
        val ownHome = File(home, "absent").apply { mkdirs() }
        val owner = standInController(ownHome, runtime = absent)
        try {
            owner.claimOwnership(OwnerKind.SERVE, null)
            val job = owner.start(standInSpec(ownHome, 2), null, "test").jobId
            // With the 100 ms job poll this spans about 30 ticks, each finding the train job still
            // waiting.
            delay(3_000)
            val provisions = owner.list(JobFilter(kind = JobKind.PROVISION))
            // Exactly one provision job, and it failed; a new job on every tick would make this
            // list longer.
            assertEquals(listOf(JobState.FAILED), provisions.map { it.state })
            // The train job stays QUEUED rather than failing along with its provision job.
            assertEquals(JobState.QUEUED, owner.list(JobFilter(kind = JobKind.TRAIN)).single { it.id == job }.state)
        } finally {
            owner.shutdown(5_000)
        }
    }
}
