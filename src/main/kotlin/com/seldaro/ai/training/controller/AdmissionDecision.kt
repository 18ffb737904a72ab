/*
 * Represents the result of an admission check as one of three cases: admit, hold or refuse. Since
 * the interface is sealed, a when over it can be exhaustive without an else branch.
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.training.Estimate
import com.seldaro.ai.training.TrainerLaunch

sealed interface AdmissionDecision {
    /** Admitted, with the chosen backend, profile and [launch]. */
    data class Admit(
        val backend: String?,
        val profile: String?,
        val launch: TrainerLaunch?,
        val estimate: Estimate?,
        val warnings: List<AdmissionWarning> = emptyList(),
        val report: CapabilityReport? = null,
    ) : AdmissionDecision

    /**
     * Only phase and reason are required; notifyUser defaults to false and warnings to an empty
     * list.
     */
    data class Hold(
        val phase: String,
        val reason: String,
        val notifyUser: Boolean = false,
        val warnings: List<AdmissionWarning> = emptyList(),
    ) : AdmissionDecision

    data class Refuse(
        val code: String,
        val message: String,
    ) : AdmissionDecision
}
