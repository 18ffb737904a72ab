/*
 * Waits out the grace period, then tree-kills the job's live process on the IO dispatcher, setting
 * escalating first.
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.training.JobSignal
import com.seldaro.ai.training.JobState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

private suspend fun JobSupervisor.escalateStop(scope: CoroutineScope, grace: Long) {
    delay(grace)
    if (!scope.isActive || finished) return
    escalating = true
    val current = process ?: return
    if (!current.isAlive) return
    val kill = withContext(Dispatchers.IO) { process?.treeKill() }
    // GraceExpired fires only if the kill reported incomplete, the process still lives, and the
    // job is STOPPING.
    if (kill?.complete == false && process?.isAlive == true) engine.signalIf(jobId, JobSignal.GraceExpired) { it == JobState.STOPPING }
}
