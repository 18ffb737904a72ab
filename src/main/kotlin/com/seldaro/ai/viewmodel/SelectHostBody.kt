package com.seldaro.ai.viewmodel

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * For a remote host this never returns; only cancelling the calling coroutine stops the polling,
 * because delay throws on cancellation.
 */
internal suspend fun TrainingJobsViewModel.selectHostBody(
    host: TrainingHost,
    scope: CoroutineScope,
) {
    val c = controllerFor(host)
    // Look up the host's training root; any failure other than
    // cancellation leaves it null. Applied only while the host is selected.
    scope.launch {
        val root = try {
            c.capabilities().disk.trainingRoot
        } catch (e: CancellationException) {
            // Rethrown so a cancelled lookup ends the coroutine instead of writing a null root.
            throw e
        } catch (e: Exception) {
            null
        }
        _state.update { if (it.host == host) it.copy(trainingRoot = root) else it }
    }
    if (host is TrainingHost.Local) {
        // Local host: follow the controller's live job flow, ignoring
        // empty emissions, and refresh once.
        scope.launch {
            c.jobs.collect { current -> if (current.isNotEmpty()) onJobs(host, current) }
        }
        refresh(host)
    } else {
        // Other hosts: refresh, then wait remotePollMillis, forever.
        while (true) {
            refresh(host)
            delay(remotePollMillis)
        }
    }
}
