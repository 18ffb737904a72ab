package com.seldaro.ai.training.lease

import java.io.IOException

/**
 * The outcome of [OwnerLease.tryAcquire].
 */
sealed interface OwnerClaim {
    /** This caller holds the lease. */
    class Claimed(val lease: HeldOwnerLease) : OwnerClaim

    /** Someone else holds the lease. [inProcess] flags whether the holder is this same process. */
    data class HeldBy(val owner: OwnerInfo?, val inProcess: Boolean) : OwnerClaim

    /** Acquire failed for an OS-level reason. */
    data class Failed(val message: String, val cause: IOException?) : OwnerClaim
}
