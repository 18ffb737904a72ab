package com.seldaro.ai.training.lease

/**
 * A machine-readable degrade warning: the host-wide lock could not be used by this user, so the
 * lease fell back to the node-local per-user lock. Carries a [remedy] for an admin to make the
 * host lock usable.
 */
data class GpuLeaseWarning(
    val code: String,
    val path: String,
    val ownerUid: Int?,
    val mode: String?,
    val message: String,
    val remedy: String
)
