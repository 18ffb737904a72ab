package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.viewmodel.TrainingHost

/**
 * A lightweight request bus that carries a sub-view jump to the Training screen (or, for
 * [ChatWith], back to a chat). Read the active request via [TrainingRequests.current]; clear it via
 * [TrainingRequests.consume]. Requests are typed records so no string-parsing is required.
 */
sealed interface TrainingRequest {
    /**
     * Open the Training screen on job [jobId]'s detail view. [host] is the runner the job
     * belongs to; it defaults to the local runner.
     */
    data class OpenJob(val jobId: String, val host: TrainingHost = TrainingHost.Local) : TrainingRequest

    /** Open the Training screen and cancel job [jobId]. */
    data class CancelJob(val jobId: String, val host: TrainingHost = TrainingHost.Local) : TrainingRequest

    /**
     * Open the Training screen to start a new job based on job [jobId]. Carries an optional
     * [modelId] of the originating model.
     */
    data class RetrainFrom(
        val jobId: String,
        val modelId: String?,
        val host: TrainingHost = TrainingHost.Local,
    ) : TrainingRequest

    /** Open the Training screen on model [modelId]. */
    data class CompareModel(val modelId: String, val host: TrainingHost = TrainingHost.Local) : TrainingRequest

    /** Open the Conversations tab and switch to chat [chatId] — the inverse jump. */
    data class ChatWith(val chatId: String) : TrainingRequest

    /** Open the Training screen on the model import surface. */
    data object ImportModel : TrainingRequest

    /** Open the Training screen on the new-training surface. */
    data object NewTraining : TrainingRequest

    /** True for any request handled by the Training screen; only [ChatWith] targets elsewhere. */
    val forTrainingScreen: Boolean get() = this !is ChatWith
}
