// Stand-in for the maker's compute job models (com.seldaro:compute).
package com.seldaro.compute.feature.job.model

data class ComputeJob(val jobId: String, val status: String = "")

data class SubmittedComputeJob(val jobId: String)

/** Serves both request shapes the program builds (command/args and toolName/altArgs). */
data class SubmitComputeJobRequest(
    val jobType: String = "",
    val command: String = "",
    val args: List<String> = emptyList(),
    val labels: List<String> = emptyList(),
    val trigger: String = "",
    val metadata: Map<String, String> = emptyMap(),
    val type: String = "",
    val toolName: String = "",
    val altArgs: List<String> = emptyList(),
    val content: Map<String, String> = emptyMap(),
    val priorityLevel: Int = 0,
    val queue: String = "",
)
