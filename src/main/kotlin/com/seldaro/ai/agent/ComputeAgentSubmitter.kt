package com.seldaro.ai.agent

import com.seldaro.compute.feature.job.model.SubmitComputeJobRequest
import com.seldaro.compute.feature.job.network.ComputeJobNetwork
import com.seldaro.compute.feature.schedule.model.CreateComputeScheduleRequest
import com.seldaro.compute.feature.schedule.network.ComputeScheduleNetwork
import kotlinx.coroutines.CompletableDeferred

// Thin wrappers around the compute SDK submit endpoints. The requests run the
// `seldaro-ai-agent` command and are tagged with the "SDK" trigger.

const val COMPUTE_AGENT_COMMAND = "seldaro-ai-agent"
const val COMPUTE_AGENT_LABEL = "ai-agent"

/**
 * Sends a headless agent run to the compute service, once ([submitJob]) or on a cron schedule
 * ([createSchedule]).
 */
class ComputeAgentSubmitter {
    /** The created job, or null when the compute service did not accept it. */
    suspend fun submitJob(prompt: String, repoUrl: String, model: String): ComputeSubmission? =
        sdkSubmitJob(buildAgentJobRequest(prompt, repoUrl, model))?.let { ComputeSubmission(it, ComputeSubmission.Kind.Job) }

    /** The created schedule, or null when the compute service did not accept it. */
    suspend fun createSchedule(prompt: String, repoUrl: String, model: String, cronExpression: String): ComputeSubmission? =
        sdkCreateSchedule(buildAgentScheduleRequest(prompt, repoUrl, model, cronExpression))
            ?.let { ComputeSubmission(it, ComputeSubmission.Kind.Schedule) }
}

/**
 * Args go as flag/value pairs, so each value must directly follow its flag.
 */
fun buildAgentJobRequest(prompt: String, repoUrl: String, model: String): SubmitComputeJobRequest =
    SubmitComputeJobRequest(
        jobType = "AI_TOOL",
        command = COMPUTE_AGENT_COMMAND,
        args = listOf(
            "--prompt", prompt,
            "--repo", repoUrl,
            "--model", model,
            "--output-dir", ".",
        ),
        labels = listOf(COMPUTE_AGENT_LABEL),
        trigger = "SDK",
        metadata = mapOf("kind" to "ai-agent", "model" to model),
    )

/**
 * The name is the label plus the first 48 prompt characters, trimmed after cutting. A
 * 100-character prompt gives "ai-agent: " plus at most 48 characters. Unlike the job request, no
 * trigger or metadata is set.
 */
fun buildAgentScheduleRequest(
    prompt: String,
    repoUrl: String,
    model: String,
    cronExpression: String,
): CreateComputeScheduleRequest =
    CreateComputeScheduleRequest(
        name = "${COMPUTE_AGENT_LABEL}: ${prompt.take(48).trim()}",
        description = "Scheduled Seldaro AI headless agent run",
        cronExpression = cronExpression,
        jobType = "AI_TOOL",
        command = COMPUTE_AGENT_COMMAND,
        args = listOf(
            "--prompt", prompt,
            "--repo", repoUrl,
            "--model", model,
            "--output-dir", ".",
        ),
        labels = listOf(COMPUTE_AGENT_LABEL),
    )

/** Returns the created job id, or null on failure. */
private suspend fun sdkSubmitJob(request: SubmitComputeJobRequest): String? {
    val deferred = CompletableDeferred<String?>()
    // A null response, missing payload or blank id all complete with null, so callers see a single
    // failure value.
    ComputeJobNetwork.shared().submitJob(request) { resp ->
        deferred.complete(resp?.payload?.jobId?.takeIf { it.isNotBlank() })
    }
    // The only completion is inside the callback, so this suspends until the SDK responds or the
    // calling coroutine is cancelled.
    return deferred.await()
}

/** Returns the created schedule id, or null on failure. */
private suspend fun sdkCreateSchedule(request: CreateComputeScheduleRequest): String? {
    val deferred = CompletableDeferred<String?>()
    ComputeScheduleNetwork.shared().createSchedule(request) { resp ->
        deferred.complete(resp?.payload?.scheduleId?.takeIf { it.isNotBlank() })
    }
    return deferred.await()
}
