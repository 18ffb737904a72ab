package com.seldaro.ai.training.controller

import com.seldaro.ai.training.lease.OwnerInfo

/**
 * Outcome of trying to take ownership of a job: the caller either owns the job
 * now, is an observer watching another owner, or could not proceed at all.
 */
sealed interface OwnershipResult {
    /** The caller now owns the job; [recovery] reports what was recovered. */
    data class Owner(val recovery: RecoveryReport) : OwnershipResult

    /** Another owner holds the job; [owner] describes it when known. */
    data class Observer(val owner: OwnerInfo?) : OwnershipResult

    /** Ownership could not be established; [message] says why. */
    data class Unavailable(val message: String) : OwnershipResult
}
