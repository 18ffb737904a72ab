/*
 * Adapts a bound training controller into a plain two-argument function, so callers can follow a
 * run's event stream without holding the controller.
 */
package com.seldaro.ai.cli

import com.seldaro.ai.training.TrainerEvent
import com.seldaro.ai.training.remote.RemoteTrainingController
import kotlinx.coroutines.flow.Flow

/** Function reference to [RemoteTrainingController.events] on a bound controller. */
internal class RemoteBackendFollowStartedEvents(
    private val receiver: RemoteTrainingController,
) : (String, Long) -> Flow<TrainerEvent> {
    /**
     * Returns the controller's flow unchanged, with both arguments passed through as given.
     */
    override fun invoke(runId: String, afterSequence: Long): Flow<TrainerEvent> =
        receiver.events(runId, afterSequence)
}
