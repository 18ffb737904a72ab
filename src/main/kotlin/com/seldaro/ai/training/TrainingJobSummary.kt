/*
 * Holds a serializable snapshot of one training job: identity, kind and state, step progress, loss
 * readings, timing, resume details, failure and output model ids. Snake-case wire names map onto
 * camelCase fields, and only id, kind, name, state, host and createdAt lack defaults, so all other
 * fields may be absent from input.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * stepsDone defaults to 0 while stepsTotal may be null, so any progress ratio must handle an
 * unknown total.
 */
@Serializable
data class TrainingJobSummary(
    val id: String,
    val kind: JobKind,
    val name: String,
    val state: JobState,
    val phase: String? = null,
    val attempt: Int = 1,
    @SerialName("steps_done") val stepsDone: Long = 0,
    @SerialName("steps_total") val stepsTotal: Long? = null,
    @SerialName("last_loss") val lastLoss: Double? = null,
    @SerialName("last_eval_loss") val lastEvalLoss: Double? = null,
    @SerialName("baseline_eval_loss") val baselineEvalLoss: Double? = null,
    @SerialName("eta_s") val etaSeconds: Long? = null,
    val backend: String? = null,
    val host: String,
    @SerialName("spec_hash") val specHash: String? = null,
    @SerialName("resume_fidelity") val resumeFidelity: ResumeFidelity? = null,
    val resumable: Boolean = false,
    @SerialName("parked_reason") val parkedReason: String? = null,
    val failure: JobFailure? = null,
    @SerialName("output_model_ids") val outputModelIds: List<String> = emptyList(),
    @SerialName("submitted_by") val submittedBy: String = "ui",
    @SerialName("created_at") val createdAt: Long,
    @SerialName("started_at") val startedAt: Long? = null,
    @SerialName("finished_at") val finishedAt: Long? = null,
) {
    /** Derived from [state] at construction; also serialized. */
    val terminal: Boolean = state.terminal
    /**
     * Computed once from state and parkedReason by JobSettlement.isSettled; it is a body property
     * with a backing field, so it is serialized like terminal.
     */
    val settled: Boolean = JobSettlement.isSettled(state, parkedReason)
}
