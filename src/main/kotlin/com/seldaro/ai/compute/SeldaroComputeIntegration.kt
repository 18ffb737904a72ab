package com.seldaro.ai.compute

import com.seldaro.compute.di.computeModule
import com.seldaro.compute.feature.job.model.ComputeJob
import com.seldaro.compute.feature.job.model.SubmitComputeJobRequest
import com.seldaro.compute.feature.job.viewModel.ComputeJobViewModel
import org.koin.core.context.loadKoinModules

/**
 * Helpers for submitting work to the compute module.
 *
 * [install] registers the compute Koin module.
 */
object SeldaroComputeIntegration {

    /**
     * loadKoinModules needs a started Koin context, so call this after Koin starts and before
     * compute types are resolved.
     */
    fun install() {
        loadKoinModules(computeModule)
    }

    /**
     * Submits an AI tool job for [prompt] with the given [labels].
     * [onSubmitted] receives the current job on success, or null on failure.
     */
    fun runInferenceOnCompute(
        toolName: String,
        prompt: String,
        labels: List<String> = listOf("gpu"),
        viewModel: ComputeJobViewModel,
        onSubmitted: (ComputeJob?) -> Unit,
    ) {
        // The prompt travels as the only altArgs entry. Priority, queue and origin tag are fixed
        // for every job sent this way.
        val request = SubmitComputeJobRequest(
            type = "AI_TOOL",
            toolName = toolName,
            altArgs = listOf(prompt),
            labels = labels,
            content = mapOf("origin" to "seldaro-ai"),
            priorityLevel = 7,
            queue = "SDK",
        )
        viewModel.submitJob(request) { success ->
            if (success) {
                // The callback gives only a Boolean, so the job is read from currentJob when it
                // fires.
                onSubmitted(viewModel.currentJob.value)
            } else {
                onSubmitted(null)
            }
        }
    }
}
