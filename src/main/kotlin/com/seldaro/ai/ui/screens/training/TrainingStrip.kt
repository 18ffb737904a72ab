package com.seldaro.ai.ui.screens.training

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.training.TrainingTarget
import com.seldaro.ai.viewmodel.TrainingHost
import com.seldaro.ai.viewmodel.TrainingStripState
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Remembers the header dock strip over the local-engine job stream, together
 * with an open gesture that posts to the request bus.
 */
@Composable
fun rememberTrainingStrip(
    env: TrainingEnvironment,
    openTraining: () -> Unit,
): TrainingStripHandle {
    // The dock watches the local engine's jobs when a local host is available
    // and wired; otherwise it sees an empty stream.
    val jobs by remember(env) {
        if (TrainingAvailability.hasLocalHost(env.platform) &&
            env.localWired
        ) {
            env.controllerFor(TrainingHost.Local).jobs
        } else {
            MutableStateFlow(emptyList<TrainingJobSummary>())
        }
    }.collectAsState()

    var acknowledged by remember { mutableStateOf(setOf<String>()) }
    val strip = TrainingStripState.of(jobs, acknowledged)

    // Rebuilt when the job list changes so the lambda searches the current jobs. acknowledged is
    // read at call time, so it needs no key.
    val onOpen = remember(jobs, openTraining) {
        { jobId: String? ->
            // Acknowledge a failed or settled job so the strip stops alerting
            // for it; an unknown id acknowledges nothing.
            jobs.firstOrNull { it.id == jobId }?.let { job ->
                if (job.state == JobState.FAILED || job.settled) {
                    // A set, so acknowledging the same job twice changes nothing.
                    acknowledged = acknowledged + TrainingStripState.ackKey(job)
                }
            }
            // A null id opens training without posting a request.
            jobId?.let { TrainingRequests.post(TrainingRequest.OpenJob(it)) }
            openTraining()
        }
    }
    return TrainingStripHandle(state = strip, open = onOpen)
}

/**
 * The inbound half of the bus, answered by the screen that owns navigation.
 *
 * A pending [TrainingRequest.ChatWith] is consumed and passed to [onChatWith];
 * any other pending request calls [onOpenTraining].
 */
@Composable
fun TrainingRequestRouter(
    onOpenTraining: () -> Unit,
    onChatWith: (chatId: String) -> Unit,
) {
    val pending by TrainingRequests.current.collectAsState()
    // Keyed on the pending value, so the effect reruns each time the bus posts a different
    // request. The else branch does not consume it, leaving it pending for whoever handles it.
    LaunchedEffect(pending) {
        when (pending) {
            null -> Unit
            // Claim atomically: only consumed if the pending request is
            // still a ChatWith.
            is TrainingRequest.ChatWith ->
                TrainingRequests.consumeIf { it is TrainingRequest.ChatWith }
                    ?.let { onChatWith((it as TrainingRequest.ChatWith).chatId) }
            else -> onOpenTraining()
        }
    }
}

/** Whether the training command-palette entry is enabled. */
fun trainingPaletteEnabled(
    env: TrainingEnvironment,
    targets: List<TrainingTarget>,
): Boolean = TrainingAvailability.paletteEnabled(env.platform, targets)
