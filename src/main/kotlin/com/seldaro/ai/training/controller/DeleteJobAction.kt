/*
 * Deletes the given job on a supplied engine through JobFactory and returns its Boolean result.
 */
package com.seldaro.ai.training.controller

private class DeleteJobAction(
    private val jobId: String
) {

    suspend operator fun invoke(engine: JobEngine): Boolean =
        JobFactory(engine).delete(jobId)
}
