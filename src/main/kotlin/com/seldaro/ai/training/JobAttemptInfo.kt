/*
 * Describes one serializable job attempt: its number and start time, plus optional end time, end
 * state, resume source, resume fidelity and exit code.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized keys use the snake_case names given by SerialName, and fields after startedAt default
 * to null, so input that omits them still decodes.
 */
@Serializable
data class JobAttemptInfo(
    val attempt: Int,
    @SerialName("started_at") val startedAt: Long,
    @SerialName("ended_at") val endedAt: Long? = null,
    @SerialName("end_state") val endState: String? = null,
    @SerialName("resumed_from") val resumedFrom: String? = null,
    @SerialName("resume_fidelity") val resumeFidelity: ResumeFidelity? = null,
    @SerialName("exit_code") val exitCode: Int? = null,
)
