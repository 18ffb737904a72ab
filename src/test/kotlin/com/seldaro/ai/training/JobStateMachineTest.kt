/*
 * Checks JobStateMachine as a pure function. transition takes a state, a signal and a
 * TransitionContext. It returns either Ok, with the new state, the attempt, the effects and any
 * failure, or Illegal. The tests walk the normal run, a user cancel, the refusals for settled and
 * finalizing jobs, resume, the default failure code and the wire names.
 */
package com.seldaro.ai.training

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class JobStateMachineTest {

    /**
     * Fails the test unless the transition was allowed, and returns it narrowed so that to and
     * effects can be read.
     */
    private fun ok(t: Transition): Transition.Ok = assertIs<Transition.Ok>(t)

    @Test
    fun `a job runs from submit through done to finalizing and the trainer's cancel ends it by the stop reason`() {
        val submitted = JobStateMachine.submit()
        assertEquals(JobState.QUEUED, submitted.to)
        // The context carries the attempt number, hasCheckpoint and stopReason, and each case
        // changes it with copy.
        val ctx = TransitionContext(attempt = 1)
        assertEquals(JobState.STARTING, ok(JobStateMachine.transition(JobState.QUEUED, JobSignal.Dequeue, ctx)).to)
        assertEquals(JobState.RUNNING, ok(JobStateMachine.transition(JobState.STARTING, JobSignal.HelloOk(), ctx)).to)
        assertEquals(JobState.FINALIZING, ok(JobStateMachine.transition(JobState.RUNNING, JobSignal.Done(DoneStatus.SUCCEEDED), ctx)).to)

        // Cancel from RUNNING moves to STOPPING and asks the trainer to stop in the chosen mode.
        // The job only ends when the trainer later reports Done.
        val stopping = ok(JobStateMachine.transition(JobState.RUNNING, JobSignal.Cancel(StopMode.CHECKPOINT), ctx))
        assertEquals(JobState.STOPPING, stopping.to)
        assertTrue(stopping.effects.any { it is TransitionEffect.RequestStop && it.mode == StopMode.CHECKPOINT })
        // The CANCELLED outcome comes from stop reason USER in the context, together with the
        // trainer's Done(CANCELLED).
        val cancelled = ok(JobStateMachine.transition(JobState.STOPPING, JobSignal.Done(DoneStatus.CANCELLED), ctx.copy(stopReason = StopReason.USER)))
        assertEquals(JobState.CANCELLED, cancelled.to)
        val end = cancelled.effects.filterIsInstance<TransitionEffect.EmitEnd>().single()
        assertEquals(JobState.CANCELLED, end.state)
    }

    @Test
    fun `settled and finalizing jobs refuse cancel, and resume needs a resumable state and a checkpoint`() {
        val ctx = TransitionContext(attempt = 2)
        assertIs<Transition.Illegal>(JobStateMachine.transition(JobState.SUCCEEDED, JobSignal.Cancel(), ctx))
        assertIs<Transition.Illegal>(JobStateMachine.transition(JobState.FINALIZING, JobSignal.Cancel(), ctx))
        assertIs<Transition.Illegal>(JobStateMachine.transition(JobState.CANCELLED, JobSignal.Resume(), ctx))
        assertIs<Transition.Illegal>(JobStateMachine.transition(JobState.FAILED, JobSignal.Resume(), ctx.copy(hasCheckpoint = true)))

        // Resume from INTERRUPTED with a checkpoint requeues the job as attempt 3, one past the
        // context's 2. It schedules that attempt to resume from the checkpoint without export.
        val resumed = ok(JobStateMachine.transition(JobState.INTERRUPTED, JobSignal.Resume(), ctx.copy(hasCheckpoint = true)))
        assertEquals(JobState.QUEUED, resumed.to)
        assertEquals(3, resumed.attempt)
        val schedule = resumed.effects.filterIsInstance<TransitionEffect.ScheduleAttempt>().single()
        assertEquals(3, schedule.attempt)
        assertTrue(schedule.resumeFromCheckpoint)
        assertTrue(!schedule.export)
    }

    @Test
    fun `a failure without a code fails as trainer_crashed`() {
        val ctx = TransitionContext(attempt = 1)
        val crashed = ok(JobStateMachine.transition(JobState.RUNNING, JobSignal.Done(DoneStatus.FAILED), ctx))
        assertEquals(JobState.FAILED, crashed.to)
        // The code may sit on the transition's failure or on its EmitEnd effect, and either place
        // is accepted.
        assertEquals("trainer_crashed", crashed.failure?.code ?: crashed.effects.filterIsInstance<TransitionEffect.EmitEnd>().single().failure?.code)
    }

    @Test
    fun `wire values round-trip and unknown ones read as null`() {
        for (state in JobState.entries) assertEquals(state, JobState.fromWire(state.wire))
        // The enum's own name QUEUED is not accepted as a wire value, so wire names differ from
        // enum names.
        assertEquals(null, JobState.fromWire("QUEUED"))
        assertEquals(DoneStatus.CANCELLED, DoneStatus.fromWire("cancelled"))
    }
}
