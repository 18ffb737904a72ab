package com.seldaro.ai.training.controller

/**
 * Reads a job's log through the controller's [JobLogReader], asking for
 * 200 lines, for the log tail of [DesktopTrainingController.observe].
 */
internal class LogTailLoader(
    private val controller: DesktopTrainingController,
    private val jobId: String,
) {
    /**
     * 200 is the same count the collector trims logTail back to.
     */
    suspend fun load(): String =
        controller.logReader.logs(jobId, 200)
}
