/*
 * Hands a local job cancel to the controller, along with its engine, stop mode and requester, and
 * returns the resulting JobState.
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.StopMode

internal suspend fun cancelLocalJob(controller: DesktopTrainingController, e: JobEngine, jobId: String, mode: StopMode, requestedBy: String): JobState =
    controller.cancelLocal(e, jobId, mode, requestedBy)
