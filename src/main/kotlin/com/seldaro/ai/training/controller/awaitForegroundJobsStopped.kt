package com.seldaro.ai.training.controller

import kotlinx.coroutines.delay

// Polls until none of the session's jobs is in a moving state.
internal suspend fun DesktopTrainingController.awaitForegroundJobsStopped(session: DesktopTrainingController.ForegroundSession) {
    while (true) {
        // A job missing from store, or with null state, counts as not moving.
        val moving = session.jobs.any { id ->
            store.get(id)?.state?.let { it in DesktopTrainingController.MOVING } == true
        }
        if (!moving) return
        // Polls every 100 ms with no timeout.
        delay(100)
    }
}
